package app.sales;

/**
 * A piece of work that a form runs as a task (BaseForm.runTask), which reports its error.
 */
interface Task extends lib.util.Callback {
}
