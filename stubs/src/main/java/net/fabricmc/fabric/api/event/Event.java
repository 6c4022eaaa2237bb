// Stand-in for Fabric API's Event (not the real library code): keeps its listeners in registration order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<>();

	public Event() {}

	public void register(T listener) {
		listeners.add(Objects.requireNonNull(listener, "listener"));
	}

	// host: a snapshot of the listeners, in registration order; the host fires the event by calling each.
	public List<T> listeners() { return List.copyOf(listeners); }
}
