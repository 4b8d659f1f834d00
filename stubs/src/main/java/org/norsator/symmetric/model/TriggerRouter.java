// Stand-in for the sync engine's API: a trigger joined to the router that sends its data.
package org.norsator.symmetric.model;

public class TriggerRouter {

    private final Trigger trigger;

    public TriggerRouter(Trigger trigger) {
        this.trigger = trigger;
    }

    public Trigger getTrigger() {
        return trigger;
    }
}
