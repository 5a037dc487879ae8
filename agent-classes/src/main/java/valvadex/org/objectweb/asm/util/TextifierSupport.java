package valvadex.org.objectweb.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.Label;

/**
 * Uma interface que define methods para construir uma representação textual (ou seja, textual) do
 * objeto passado para cada um de seu método visitors.
 *
 * <p>Esta interface e seus implementadores são usados apenas para fins de documentação e depuração,
 * e não podem ser usados em qualquer outro contexto (em particular, nenhum guarantee is provided
 * regarding its compatibility across ASM versions). Assume-se que o conteúdo de todas as strings
 * retornadas por todos os métodos dessa interface contém apenas caracteres ASCII.
 */
public interface TextifierSupport {

  /**
   * Adiciona a implementação maduro dos métodos ASM dos visitantes para o objeto <i>represented</i>
   * por essa classe.
   *
   * @param stringBuilder o StringBuilder em que a representação textual do objeto deve ser
   *     adicionada.
   * @param labelNames um mapa de rótulos que foram nomeados anteriormente.
   */
  void textify(StringBuilder stringBuilder, Map<Label, String> labelNames);
}
