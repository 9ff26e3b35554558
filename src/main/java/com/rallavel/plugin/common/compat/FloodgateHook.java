/*
 * Answers whether a player UUID belongs to a Bedrock player by calling Floodgate's API
 * reflectively through the class loader it was given, so nothing here links against Floodgate
 * directly. The first isBedrock call resolves a method handle bound to the API instance and caches
 * it in a volatile field for later calls. A failed lookup sets broken, and every later call then
 * returns false at once. Every failure path answers false instead of throwing.
 */
package com.rallavel.plugin.common.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reads Bedrock status from Floodgate when the plugin is installed.
 */
public final class FloodgateHook
{
	/**
	 * Hook with no Floodgate.
	 */
	public static final FloodgateHook NONE = new FloodgateHook(null);

	/** The Floodgate API class. */
	static final String API_CLASS = "org.geysermc.floodgate.api.FloodgateApi";

	/**
	 * The handle is adapted to exactly (UUID)boolean because invokeExact in isBedrock demands that
	 * exact type; any mismatch throws there and is answered as false.
	 */
	private static final MethodType CHECK = MethodType.methodType(boolean.class, UUID.class);

	/** Floodgate's class loader, or null when not installed. */
	private final ClassLoader loader;

	/** Resolved check, kept once it works. */
	private volatile MethodHandle check;

	/** True after a failed lookup, so it is not repeated. */
	private volatile boolean broken;

	private FloodgateHook(ClassLoader loader)
	{
		this.loader = loader;
	}

	/**
	 * Creates the hook from Floodgate's class loader.
	 *
	 * @param floodgateLoader Floodgate's class loader, or null
	 * @return the hook
	 */
	public static FloodgateHook of(ClassLoader floodgateLoader)
	{
		// A null loader reuses the shared NONE instance, whose present() is false and whose
		// isBedrock always returns false.
		return floodgateLoader == null ? NONE : new FloodgateHook(floodgateLoader);
	}

	/**
	 * Returns whether Floodgate is installed.
	 *
	 * @return true when installed
	 */
	public boolean present()
	{
		return this.loader != null;
	}

	/**
	 * Returns whether the player is a Bedrock player.
	 *
	 * @param uuid the player's UUID
	 * @return true when the player joined from Bedrock
	 */
	public boolean isBedrock(UUID uuid)
	{
		if (this.loader == null || this.broken || uuid == null)
		{
			return false;
		}
		try
		{
			// Two threads may both see null here and both resolve; each stores a handle for the
			// same method, so the cache ends up valid either way.
			MethodHandle h = this.check;
			if (h == null)
			{
				h = this.resolve();
				// A null here comes either from a failed lookup, which also set broken, or from
				// getInstance returning null, which leaves broken unset so the lookup is tried
				// again on the next call.
				if (h == null)
				{
					return false;
				}
				this.check = h;
			}
			return (boolean) h.invokeExact(uuid);
		}
		catch (Throwable t)
		{
			// The hook does not throw; answer "not Bedrock" instead.
			return false;
		}
	}

	/**
	 * Looks up Floodgate.
	 *
	 * @return the check handle, or null when it does not work
	 */
	private MethodHandle resolve()
	{
		try
		{
			// Passing true initialises the class, so Floodgate's static setup runs before
			// getInstance is called.
			Class<?> api = Class.forName(API_CLASS, true, this.loader);
			Object instance = api.getMethod("getInstance").invoke(null);
			if (instance == null)
			{
				return null;
			}
			Method isFloodgatePlayer = api.getMethod("isFloodgatePlayer", UUID.class);
			// bindTo fixes the receiver, so the handle takes only the UUID, and asType adapts it
			// to CHECK for invokeExact.
			return MethodHandles.publicLookup().unreflect(isFloodgatePlayer)
					.bindTo(instance)
					.asType(CHECK);
		}
		catch (ReflectiveOperationException | LinkageError | RuntimeException e)
		{
			// The hook is read as optional: a failure means "no Bedrock player".
			this.broken = true;
			return null;
		}
	}
}
