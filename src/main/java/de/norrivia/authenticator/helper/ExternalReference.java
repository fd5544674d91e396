package de.norrivia.authenticator.helper;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Used to temporarily transfer a value from one class to another.
 *
 * @param <E> The sending class type.
 * @param <V> The value type to transfer.
 */
public class ExternalReference<E, V> extends ClassBasedRestorable<E, V>
{


	private final boolean clone;

	public ExternalReference(Class<E> clazz, E object, String fieldName, boolean clone)
	{
		super(clazz, object, fieldName);
		this.clone = clone;
	}

	/**
	 * Provides a backup value, which can be used to restore the value in {@link #restore()}.
	 *
	 * @return A new stubbed value or null.
	 * @throws RuntimeException thrown, when config tells to clone but the value does not support cloning.
	 */
	@Override
	protected V getBackupValue()
	{
		// Reads the field anew on each call instead of the value saved by apply(), so restore()
		// writes back the field's current value or a copy of it.
		final V currentValue = getCurrentValue();
		if (clone)
		{
			if (currentValue == null)
			{
				return null;
			}
			// The serialize/deserialize round trip deep-copies, so everything reachable from the
			// value must be serializable as well.
			if (currentValue instanceof Serializable)
			{
				//noinspection unchecked
				return (V)SerializationUtils.clone((Serializable)currentValue);
			}
			else
			{
				throw new RuntimeException("No clonable value: " + currentValue);
			}
		}
		return currentValue;
	}

}
