package de.norrivia.authenticator.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A representation of a value that can be restored to the state he had when {@link #apply()} was invoked.
 */
public abstract class AbstractRestorable<ValueType>
{

	/**
	 * Stays null until apply() is first called, so restore() before apply() restores null.
	 */
	private ValueType backupValue;

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractRestorable.class);

	/**
	 * Changes an internal state e.g. sets a new value{@link #createBackup()}.
	 */
	public void apply()
	{
		// Overrides must call super.apply() before changing the value, or the backup captures the
		// new value instead of the original.
		createBackup();
	}

	/**
	 * Creates a backup of the current value e.g. in a {@link #createBackupValue()}.
	 */
	protected void createBackup()
	{
		// Each call overwrites the previous backup, so applying twice keeps only the state seen by
		// the second call.
		backupValue = createBackupValue();
	}

	/**
	 * Default implementation of a {@link #createBackup()} method, which backups the current value.<br>
	 * Note: {@link #getCurrentValue()} is called!
	 *
	 * @return return the current value as backup value.
	 */
	protected ValueType createBackupValue()
	{
		return getCurrentValue();
	}

	/**
	 * Return the current value. In some cases it will only be used by a default {@link #createBackupValue()} implementation.
	 *
	 * @return the current value.
	 */
	protected abstract ValueType getCurrentValue();


	/**
	 * @return the stored backup value which can be used to restore the original state in {@link #restore()}.
	 */
	protected ValueType getBackupValue()
	{
		return backupValue;
	}

	/**
	 * Restores the current state e.g. {@link #createBackup()}.
	 */
	public abstract void restore();

	/**
	 * Checks whether this restorable node "contains the same thing" as the other restorable node.
	 *
	 * @param abstractRestorable another restorable node which should be checked for equality-
	 * @return true, if at least the two restorable objects update the same value so that they can be considered as equals.
	 */
	public abstract boolean matches(AbstractRestorable abstractRestorable);

	// Helfer für Debugging
	private final Exception locationOfCreation = new Exception("Creation of " + hashCode());

	/**
	 * Hilfsmethode, die zu FÜR DEBUGGING die Stelle loggt, an der das Restorable erzeugt wurde.
	 */
	public void showCreationLocation()
	{
		// The exception is never thrown; it only carries the stack trace captured when this
		// instance was constructed.
		LOGGER.info("StackTrace", locationOfCreation);
	}
}
