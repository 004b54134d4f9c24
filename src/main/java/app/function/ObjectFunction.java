package app.function;

/**
 * Interface funcional que aceita um parâmetro e retorna um valor.
 */
public interface ObjectFunction {
    /**
     * Aplica uma transformação ao parâmetro de entrada.
     *
     * @param value o valor de entrada
     * @return o resultado da operação
     */
    Object apply(Object value);
}
