/*
 * Sets or removes a single map entry as a restorable change. apply first stores the previous value
 * as backup, then writes; restore writes the backup back. A null value means removing the key. For
 * maps that reject changes, it writes through reflection into the only declared field of type Map.
 */
package de.norrivia.authenticator.helper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class PropertyChange<KeyType, ValueType> extends AbstractRestorable<ValueType>
{

	private final Map<KeyType, ValueType> properties;
	private final KeyType key;
	private final ValueType value;

	public PropertyChange(Map<KeyType, ValueType> properties, KeyType key, ValueType value)
	{
		this.properties = Objects.requireNonNull(properties);
		this.key = Objects.requireNonNull(key);
		this.value = value;
	}

	@Override
	public void apply()
	{
		// The backup must be taken before the write, otherwise it would hold the new value.
		super.apply();
		set(key, value);
	}

	/**
	 * A null value removes the key; any other value is put.
	 */
	private void set(KeyType key, ValueType value)
	{
		if (value == null)
		{
			try
			{
				properties.remove(key);
			}
			catch (UnsupportedOperationException oue)
			{
				// Fallback für unveränderliche Maps: direkt in der einzigen inneren Map entfernen
				final List<Field> mapFields = Stream.of(properties.getClass().getDeclaredFields()).filter(field -> Map.class == field.getType()).toList();
				// This fallback needs exactly one declared field whose type is exactly Map; none
				// or several throw.
				if (mapFields.size() < 1)
				{
					throw new RuntimeException("Es gibt keine innere Map in " + properties);
				}
				else if (mapFields.size() > 1)
				{
					throw new RuntimeException("Es gibt " + mapFields.size() + " innere Maps in " + properties);
				}
				//noinspection unchecked
				((Map<KeyType, ValueType>)TestHelper.getFieldValue(properties, mapFields.get(0))).remove(key);
			}
		}
		else
		{
			try
			{
				properties.put(key, value);
			}
			catch (UnsupportedOperationException oue)
			{
				// Fallback für unveränderliche Maps: direkt in die einzige innere Map schreiben
				final List<Field> mapFields = Stream.of(properties.getClass().getDeclaredFields()).filter(field -> Map.class == field.getType()).toList();
				if (mapFields.size() < 1)
				{
					throw new RuntimeException("Es gibt keine innere Map in " + properties);
				}
				else if (mapFields.size() > 1)
				{
					throw new RuntimeException("Es gibt " + mapFields.size() + " innere Maps in " + properties);
				}
				//noinspection unchecked
				((Map<KeyType, ValueType>)TestHelper.getFieldValue(properties, mapFields.get(0))).put(key, value);
			}
		}
	}

	@Override
	protected ValueType getCurrentValue()
	{
		// Returns null both for an absent key and one mapped to null, so restore removes the key
		// in both cases.
		return properties.get(key);
	}

	@Override
	public void restore()
	{
		if (getBackupValue() == null)
		{
			set(key, null);
		}
		else
		{
			set(key, getBackupValue());
		}
	}

	@Override
	public boolean matches(AbstractRestorable other)
	{
		// No PropertyChange ever matches another restorable, including another PropertyChange.
		return false;
	}

}
