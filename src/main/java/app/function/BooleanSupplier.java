package app.function;

/**
 * Interface funcional que não aceita parâmetros e retorna um boolean.
 */
public interface BooleanSupplier {
    /**
     * Obtém o valor boolean.
     *
     * @return o valor obtido
     */
    boolean getAsBoolean();
}
