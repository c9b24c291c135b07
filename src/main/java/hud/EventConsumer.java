/*
 * Adapts GameScreen.applyTile to a raw Consumer: each accepted event is cast to ActionEvent and
 * applied to the GameScreen given at construction; andThen only forwards to Consumer's default.
 */
package hud;

import app.listener.ActionEvent;

import java.util.function.Consumer;

public final class EventConsumer implements Consumer {

    public final GameScreen owner;

    public EventConsumer( GameScreen screen ) {
        owner = screen;
    }

    @Override
    public final void accept( Object event ) {
        GameScreen.applyTile(this.owner, (ActionEvent) event);
    }

    /**
     * Delegates to the default andThen of Consumer.
     */
    public Consumer andThen(Consumer after) {
        return Consumer.super.andThen(after);
    }
}
