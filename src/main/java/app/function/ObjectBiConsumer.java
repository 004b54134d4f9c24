/*
 * Callback contract taking two untyped objects and returning nothing.
 */
package app.function;

/**
 * Interface funcional que aceita dois parâmetros e não retorna valor.
 */
public interface ObjectBiConsumer {
    void accept(Object item, Object user);
}
