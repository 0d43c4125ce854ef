/*
 * Pools compiled scripts and their running instances. Slots hold one ScriptLoader per script path
 * and are reference-counted through the loader's counter. Handles hold the ScriptBridge instances
 * created from those slots, and updateAll advances every used one. The arrays are static but built
 * in the private constructor, so getInstance must run before any static method is used. open finds
 * or loads a slot and then binds a handle, and release undoes it. register and dispatch route API
 * calls by name to ApiCallback objects.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourceManager {
	public static int slotCount = 100;
	public static ScriptLoader[] slots;
	public static boolean[] slotUsed;
	public static int handleCount = 100;
	public static boolean[] handleUsed;
	public static ScriptBridge[] handles;

	static ResourceManager instance = null;
	Hashtable handlers;

	/**
	 * Fills every slot with an empty loader and leaves every handle free.
	 */
	private ResourceManager() {
		slots = new ScriptLoader[slotCount];
		slotUsed = new boolean[slotCount];
		for (int i = 0; i < slotCount; ++i) {
			slots[i] = new ScriptLoader();
		}

		handles = new ScriptBridge[handleCount];
		handleUsed = new boolean[handleCount];

		for (int i = 0; i < handleCount; ++i) {
			handleUsed[i] = false;
			handles[i] = null;
		}

		this.handlers = new Hashtable();
	}

	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}

		return instance;
	}

	public void register(ApiCallback callback, String name) {
		this.handlers.put(name, callback);
	}

	public void dispatch(ScriptBridge bridge, String name, String call) {
		ApiCallback callback = (ApiCallback)this.handlers.get(name);
		if (callback != null) {
			callback.callApi(bridge, call);
		}
	}

	public void updateAll() {
		for (int i = 0; i < handleCount; ++i) {
			if (handleUsed[i] && handles[i] != null) {
				handles[i].update();
			}
		}

	}

	/**
	 * Returns the slot already loaded from this path, so instances of one script share a loader.
	 * Otherwise it loads the script into the first unused slot, or returns -1 when all slotCount
	 * slots are taken.
	 */
	public static int acquireSlot(String path) {
		int found = findSlot(path);
		if (found >= 0) {
			return found;
		} else {
			int slot = allocateSlot();
			if (slot == -1) {
				return -1;
			} else {
				slots[slot] = new ScriptLoader();
				(slots[slot]).index = (byte)slot;
				slotUsed[slot] = true;
				slots[slot].load(path);
				return slot;
			}
		}
	}

	/**
	 * Matches the path built from a bare name, e.g. "intro" becomes "/intro.s", and checks only
	 * slots in use.
	 */
	public static int findSlotByName(String name) {
		String path = "/" + name + ".s";

		for (int i = 0; i < slotCount; ++i) {
			if (slotUsed[i] && (slots[i].scriptPath).equals(path)) {
				return i;
			}
		}

		return -1;
	}

	public static int allocateSlot() {
		for (int i = 0; i < slotCount; ++i) {
			if (!slotUsed[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Checks every non-null slot whether or not it is marked used, so an unused slot still holding
	 * a loader with this path is returned.
	 */
	public static int findSlot(String path) {
		for (int i = 0; i < slotCount; ++i) {
			if (slots[i] != null && slots[i].scriptPath != null && (slots[i].scriptPath).equals(path)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The instance records its slot and handle index, which release later uses to find both.
	 */
	public ScriptBridge createHandle(int slot, int handle, ApiCallback callback) {
		handleUsed[handle] = true;
		handles[handle] = slots[slot].newInstance(callback, true);
		handles[handle].setHandleIndex(handle);
		handles[handle].setSlotIndex(slot);
		return handles[handle];
	}

	public static void release(ScriptBridge bridge, boolean force) {
		if (bridge == null) {
			return;
		}

		releaseSlot(bridge.getSlotIndex(), bridge.getHandleIndex(), force);
	}

	/**
	 * Unless forced, an instance whose state is 2 is kept. Otherwise its handle is freed and the
	 * slot counter drops, and the slot is freed at zero.
	 */
	private static void releaseSlot(int slot, int handle, boolean force) {
		if (force || handles[handle] == null || (handles[handle]).state != 2) {
			handleUsed[handle] = false;
			handles[handle] = null;
			if (slots[slot] != null) {
				(slots[slot]).decrementCounter();
				if ((slots[slot]).getCounter() == 0) {
					slotUsed[slot] = false;
					slots[slot] = null;
				}

			}
		}
	}

	/**
	 * Drops every other slot and handle and sets the kept slot's counter to 1, so one later
	 * release frees it.
	 */
	public static void keepOnly(ScriptBridge bridge) {
		int count = slots.length;

		int i;
		for (i = 0; i < count; ++i) {
			if (bridge.getSlotIndex() != i) {
				slotUsed[i] = false;
				slots[i] = null;
			}
		}

		count = handles.length;

		for (i = 0; i < count; ++i) {
			if (bridge.getHandleIndex() != i) {
				handleUsed[i] = false;
				handles[i] = null;
			}
		}

		slots[bridge.getSlotIndex()].setCounter(1);
	}

	public static void clearAll() {
		int count = slots.length;

		int i;
		for (i = 0; i < count; ++i) {
			slotUsed[i] = false;
			slots[i] = null;
		}

		count = handles.length;

		for (i = 0; i < count; ++i) {
			handleUsed[i] = false;
			handles[i] = null;
		}

	}

	/**
	 * Returns null when no slot or no handle is free.
	 */
	public ScriptBridge open(String path, ApiCallback callback) {
		int slot = acquireSlot(path);
		int freeHandle = -1;
		if (slot != -1) {
			for (int i = 0; i < handleCount; ++i) {
				// A finished instance in state 3 with the same slot and an equal callback is
				// rebuilt in its own handle, passing false in place of the true that createHandle
				// passes.
				if (handles[i] != null && (handles[i]).state == 3 && (handles[i]).getHandleIndex() == i && (handles[i]).getSlotIndex() == slot && (handles[i]).callback.equals(callback)) {
					handleUsed[i] = true;
					handles[i] = slots[slot].newInstance(callback, false);
					handles[i].setHandleIndex(i);
					handles[i].setSlotIndex(slot);
					return handles[i];
				}
			}
		}

		// Otherwise the first free handle index gets a new instance.
		for (int i = 0; i < handleCount; ++i) {
			if (!handleUsed[i]) {
				freeHandle = i;
				break;
			}
		}

		// With no free slot or handle nothing opens, and a slot loaded for this call is freed.
		if (slot == -1 || freeHandle == -1) {
			if (slot != -1 && (slots[slot]).getCounter() == 0) {
				slotUsed[slot] = false;
				slots[slot] = null;
			}
			return null;
		}
		return this.createHandle(slot, freeHandle, callback);
	}
}
