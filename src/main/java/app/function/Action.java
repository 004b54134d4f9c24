package app.function;

/**
 * Interface funcional para tarefas sem parâmetros e retorno.
 */
public interface Action {
    /**
     * Executa a tarefa.
     */
    void run();
}
