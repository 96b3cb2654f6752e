package core

import java.util.concurrent.Executor

/** An executor of the given kind that runs each task on the executor it wraps. */
class TaskExecutor(@JvmField val kind: Int, private val executor: Executor) : Executor {
    /**
     * Adds no threading of its own; the kind is only carried along.
     */
    override fun execute(command: Runnable) = executor.execute(command)
}
