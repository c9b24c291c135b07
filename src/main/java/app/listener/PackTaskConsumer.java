package app.listener;

import java.util.function.Consumer;

/**
 * Adapts Context.runTask to a Consumer. The argument must be an Integer, or the cast throws
 * ClassCastException.
 */
public final class PackTaskConsumer implements Consumer {
    public final Context owner;
    public final Context.GameTaskSink task;

    public PackTaskConsumer(Context owner, Context.GameTaskSink task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void accept(Object obj) {
        Context.runTask(this.owner, this.task, (Integer) obj);
    }

    /**
     * Uses the default andThen of Consumer, since Consumer here is a raw interface.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
