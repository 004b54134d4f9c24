/*
 * Callback contract consuming one untyped object and returning nothing.
 */
package app.function;

/**
 * Interface funcional que aceita um único parâmetro e não retorna valor.
 */
public interface ObjectConsumer {
    void accept(Object value);
}
