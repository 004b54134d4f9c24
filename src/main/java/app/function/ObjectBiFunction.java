/*
 * Maps two untyped objects to one untyped result object.
 */
package app.function;

/**
 * Interface funcional que aceita dois parâmetros e retorna um valor.
 */
public interface ObjectBiFunction {
    Object apply(Object a, Object b);
}
