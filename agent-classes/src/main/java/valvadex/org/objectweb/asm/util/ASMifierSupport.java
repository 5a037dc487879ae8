package valvadex.org.objectweb.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.Label;

/**
 * Uma interface que define métodos para construir uma representação textual (ou seja, textual) de
 * objetos estilo <i>no visitante</i>.
 */
public interface ASMifierSupport {

  /**
   * Adiciona a implementação direta do método {@code visitXxx} do{@code ClassVisitor}, {@code
   * FieldVisitor}, {@code MethodVisitor}, {@code ModuleVisitor}ou {@code AnnotationVisitor} em
   * <i>representadas por essa classe</i>.
   *
   * @param stringBuilder o StringBuilder em que a representação Java do objeto deve ser adicionada.
   * @param visitorVariableName o nome do visitante, deste objeto, visitado pelo método{@code
   *     Traceable::accept()}.
   * @param labelNames um mapa de rótulos que foram nomeados anteriormente.
   */
  void asmify(StringBuilder stringBuilder, String visitorVariableName, Map<Label, String> labelNames);
}
