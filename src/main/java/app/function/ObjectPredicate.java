package app.function;

/**
 * Representa uma função booleana de um argumento.
 */
public interface ObjectPredicate {
    /**
     * Avalia o argumento fornecido deste predicado.
     *
     * @param value o valor de entrada
     * @return {@code true} se a entrada atende ao predicado
     */
    boolean test(Object value);
}
