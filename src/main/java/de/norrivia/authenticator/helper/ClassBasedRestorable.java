package de.norrivia.authenticator.helper;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * An abstract implementation of a restorable node that is based on a {@link #getClazz class} {@link #getObject object} {@link #getField() field} triplet.
 *
 * @param <E> The class/in which the value is stored.
 * @param <V> The value type that will be updated.
 */
public abstract class ClassBasedRestorable<E, V> extends AbstractRestorable
{

	/**
	 * That's the class in which the field is declared.
	 */
	private final Class<E> clazz;
	@SuppressWarnings("FieldCanBeLocal")
	private final E object;
	private final Field field;

	/**
	 * Constructs a Restorable, which finds the field itself.
	 *
	 * @param clazz the class to use the field from
	 * @param object the object to use the given field for or null if it makes sense in static scope.
	 * @param fieldName the field to lookup in clazz
	 */
	public ClassBasedRestorable(Class<E> clazz, E object, String fieldName)
	{
		this.clazz = Objects.requireNonNull(clazz);
		this.object = object;
		try
		{
			// Finds only fields declared in clazz itself (private included, inherited ones not); a
			// missing name becomes an unchecked exception.
			field = clazz.getDeclaredField(fieldName);
			// Needed so private fields can be read and written.
			field.setAccessible(true);
		}
		catch (NoSuchFieldException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Constructs a Restorable with a given field and object; the class is the field's declaring class.
	 *
	 * @param field the field to use.
	 * @param object the object to use the given field for or null if it makes sense in static scope.
	 */
	public ClassBasedRestorable(Field field, E object)
	{
		//noinspection unchecked
		clazz = (Class<E>)field.getDeclaringClass();
		this.field = field;
		this.object = object;
		this.field.setAccessible(true);
	}

	protected Class<E> getClazz()
	{
		return clazz;
	}

	protected E getObject()
	{
		return object;
	}

	protected Field getField()
	{
		return field;
	}

	/**
	 * Return the value from the field currently.
	 *
	 * @return the current value of the originating variable
	 */
	@SuppressWarnings("unchecked")
	@Override
	public V getCurrentValue()
	{
		try
		{
			// A null object works only for static fields; for an instance field Field.get throws
			// NullPointerException. The cast is unchecked, so a wrong V fails at the caller.
			return (V)field.get(object);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "{" +
				getPath() +
				", backupValue=" + getBackupValue() +
				'}';
	}

	private String getPath()
	{
		// Yields e.g. "String Config.name".
		return field.getType().getSimpleName() + " " + clazz.getSimpleName() + "." + field.getName();
	}

	@Override
	public void restore()
	{
		try
		{
			// Writes whatever getBackupValue() returns, so subclasses overriding that getter
			// change what gets restored.
			field.set(object, getBackupValue());
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * We consider two stubs matching, if {@link #getClazz()}, {@link #getObject()} and {@link #getField()} matches.
	 *
	 * @param abstractRestorable node to compare to
	 */
	@Override
	public boolean matches(AbstractRestorable abstractRestorable)
	{
		if (abstractRestorable instanceof ClassBasedRestorable<?, ?>)
		{
			final ClassBasedRestorable<?, ?> rp = (ClassBasedRestorable<?, ?>)abstractRestorable;
			// Class and object are compared by identity, so restorables on equal but distinct
			// objects do not match; within one class the field name identifies the field.
			return getClazz() == rp.getClazz() &&
					getObject() == rp.getObject() &&
					getField().getName().equals(rp.getField().getName());
		}
		else
		{
			return false;
		}
	}
}
