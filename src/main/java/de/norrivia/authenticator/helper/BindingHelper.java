package de.norrivia.authenticator.helper;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class BindingHelper
{

	/**
	 * The predicate sees the property's value, not the property itself.
	 */
	public static <OPT, E extends ObjectProperty<OPT>> BooleanBinding createPropertyValueBooleanBinding(E property, Predicate<OPT> predicate)
	{
		return createPropertyBooleanBinding(property, (p) -> predicate.test(p.get()));
	}

	public static <OPT, E extends ObjectProperty<OPT>> BooleanBinding createPropertyBooleanBinding(E property, Predicate<E> predicate)
	{
		return new BooleanBinding()
		{
			{
				// Binding to the property invalidates this binding on every change, so
				// computeValue runs again on the next read.
				bind(property);
			}

			@Override
			protected boolean computeValue()
			{
				return predicate.test(property);
			}
		};
	}

	/**
	 * Register a change listener and fire the listener once to pass the current value.
	 *
	 * @param property the property to add the listener to
	 * @param changeListener the change listener to invoke once
	 * @param <E> the property's type
	 */
	public static <E> void addListenerAndUpdate(ObservableValue<E> property, ChangeListener<? super E> changeListener)
	{
		property.addListener(changeListener);
		// The old value is null on this initial call, so listeners must accept a null old value.
		changeListener.changed(property, null, property.getValue());
	}

	/**
	 * Erzeugt ein Binding, das einen "nested Observable" auf einen Objekt-Wert erzeugt. Kurz gesagt, wie ein <code>extractor(outer.get())</code>,
	 * aber auch akzeptiert, wenn <code>extractor(outer.get())</code> auch ein ObservableValue (<code>inner</code>) liefert. Das Binding wird
	 * fortlaufend geupdatet bei Änderungen am ObservableValue von <code>outer</code> und von <code>inner</code>.
	 *
	 * @param outerProperty the outer observable value
	 * @param innerExtractor the transformer that gives the inner observable value
	 * @param <T> the outer value type
	 * @param <U> the final value type
	 * @return A binding that represents the value by the given outer observable and applied extractor.
	 */
	public static <T, U> ObjectBinding<U> createNestedBinding(ObservableValue<T> outerProperty,
			Function<T, ObservableValue<U>> innerExtractor)
	{
		return new ObjectBinding<>()
		{
			private ObservableValue<U> currentInner = null;

			private final ChangeListener<U> innerListener = (obs, oldVal, newVal) -> invalidate();

			private final ChangeListener<T> outerListener = (obs, oldVal, newVal) -> updateInnerBinding();

			{
				// The immediate call attaches to the first inner observable right away; a null
				// outer fails here.
				addListenerAndUpdate(Objects.requireNonNull(outerProperty), outerListener);
			}

			private void updateInnerBinding()
			{
				if (currentInner != null)
				{
					// Detaching first stops a previous inner from invalidating the binding after
					// the outer value switches.
					currentInner.removeListener(innerListener);
				}

				final T outerValue = outerProperty.getValue();
				// The extractor is never called with null, and a null result makes the binding's
				// value null.
				currentInner = outerValue != null ? innerExtractor.apply(outerValue) : null;

				if (currentInner != null)
				{
					currentInner.addListener(innerListener);
				}
				// Invalidate even when the inner is unchanged, since the outer switch alone may
				// change the result.
				invalidate();
			}

			@Override
			protected U computeValue()
			{
				return currentInner != null ? currentInner.getValue() : null;
			}

			@Override
			public void dispose()
			{
				outerProperty.removeListener(outerListener);
				if (currentInner != null)
				{
					currentInner.removeListener(innerListener);
				}
			}
		};
	}

	public static <E> BooleanBinding createEqualsBinding(E stateType, ObservableValue<E> observableValue)
	{
		// Objects.equals makes a null stateType equal to a null value.
		return Bindings.createBooleanBinding(() -> Objects.equals(observableValue.getValue(), stateType), observableValue);
	}

}
