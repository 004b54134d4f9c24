/*
 * Produces an untyped object on demand, taking no input at all.
 */
package app.function;

/**
 * Interface funcional que não aceita parâmetros e retorna um valor.
 */
public interface ObjectSupplier {
    Object get();
}
