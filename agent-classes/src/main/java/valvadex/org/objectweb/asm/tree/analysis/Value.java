package valvadex.org.objectweb.asm.tree.analysis;

/**
 * Valor utilizado pelo algoritmo abstrato de análise de fluxo de dados.
 *
 * @see Analyzer
 * @see Interpreter
 */
public interface Value {

  /**
   * Retorna o tamanho desse valor.
   *
   * @return O tamanho desse valor, em unidades de 4 bytes. Deve ser 2 para os valores dos tipos
   *     {@code double} e {@code long}e 1 para todos os outros tipos.
   */
  int getSize();
}
