package de.norrivia.authenticator.helper;

import com.sun.javafx.collections.NonIterableChange;

import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyHelper
{

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyHelper.class);


	public static <ValueType> void addListenerAndUpdate(ReadOnlyProperty<ValueType> property, ChangeListener<ValueType> changeListener)
	{
		property.addListener(changeListener);
		// The old value is null on this initial call.
		changeListener.changed(property, null, property.getValue());
	}

	public static <ValueType> void addListenerAndUpdate(ObservableList<ValueType> observableList, ListChangeListener<? super ValueType> changeListener)
	{
		observableList.addListener(changeListener);
		// Reports the whole current list as one addition from index 0 to size; an empty list gives
		// an empty range.
		changeListener.onChanged(new NonIterableChange.SimpleAddChange<>(0, observableList.size(), observableList));
	}


	/**
	 * Führt die Callback-Methode genau einmal aus, wenn <code>property.getValue()</code> != <code>null</code> ist. Existiert der Wert bereits zum
	 * Aufrufzeitpunkt, dann wird die Ausführung sofort ausgeführt, ansonsten wird gewartet, bis ein gültiger Wert vorhanden ist.
	 *
	 * @param property die Property zum geprüft wird, ob sie bereits gesetzt ist.
	 * @param closure die Callback-Methode, die genau einmal aufgerufen werden soll.
	 * @param <ValueType> der Wert-Typ der Property
	 */
	public static <ValueType> void doOnceWhenAvailable(ReadOnlyProperty<ValueType> property, Consumer<ValueType> closure)
	{
		// Checked once here; null means waiting for a later change.
		if (property.getValue() == null)
		{
			LOGGER.trace("Warte mit Ausführung, da \"{}\" in {} noch nicht verfügbar ist.", property.getName(), property.getBean());
			final ChangeListener<ValueType> changeListener = new ChangeListener<>()
			{
				@Override
				public void changed(ObservableValue<? extends ValueType> observable, ValueType oldValue, ValueType newValue)
				{
					// Changes to null are ignored and the listener stays registered.
					if (newValue != null)
					{
						LOGGER.trace("Führe Closure aus für \"{}\" in {}.", property.getName(), property.getBean());
						// Removing before running the closure keeps it to one run even if the
						// closure sets the property again.
						property.removeListener(this);
						closure.accept(newValue);
					}
				}
			};
			property.addListener(changeListener);
		}
		else
		{
			// Runs immediately on the calling thread.
			closure.accept(property.getValue());
		}
	}
}
