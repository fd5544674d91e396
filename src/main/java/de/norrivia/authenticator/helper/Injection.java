package de.norrivia.authenticator.helper;

import java.lang.reflect.Field;

/**
 * A simple way to inject values via reflection into a class.
 *
 * @param <E> the aspect type
 * @param <V> the value type to transfer
 */
public class Injection<E, V> extends ClassBasedRestorable<E, V>
{
	private V newValue;

	public Injection(Class<E> clazz, E object, String fieldName, V newValue)
	{
		super(clazz, object, fieldName);
		this.newValue = newValue;
	}

	public Injection(Field field, E object, V newValue)
	{
		super(field, object);
		this.newValue = newValue;
	}

	/**
	 * Overrides {@link ClassBasedRestorable#restore()} to warn, whenever a value has unexpectedly changed.
	 */
	@Override
	public void restore()
	{
		// Identity comparison: an equal but different instance written meanwhile also triggers the
		// warning.
		if (getCurrentValue() != newValue)
		{
			LOGGER.warn("Achtung: Der in \"{}.{}\" injizierte Wert \"{}\" wurde über die Laufzeit zu \"{}\" geändert!", getClazz().getSimpleName(),
					getField().getName(), newValue, getCurrentValue());
		}
		super.restore();
	}

	/**
	 * Updates the value to be injected.
	 *
	 * @param newValue the new value to inject.
	 */
	public void update(V newValue)
	{
		// apply() takes a fresh backup, so after update() restore() returns to the previously
		// injected value, not the original.
		this.newValue = newValue;
		apply();
	}

	/**
	 * Injects the new value (overriding the {@link AbstractRestorable#apply()}).
	 */
	@Override
	public void apply()
	{
		// Backup first, so it holds the field value from before injection.
		super.apply();
		try
		{
			getField().set(getObject(), newValue);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the new value that will injected. == current value, after {@link #apply()}.
	 */
	public V getNewValue()
	{
		return newValue;
	}
}
