/*
 * Describes one column of a text table: a title, a function that pulls a value from each row
 * object, a renderer that turns that value into cell text, and an alignment string. The static
 * factories always set left alignment, while the public constructor accepts any alignment string.
 * Rendering never returns null: null values and blank rendered text both become an empty cell.
 */
package de.norrivia.authenticator.utils.stringtable;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class StringColumn<BoType, ValueType> {
    public static final String ALIGN_LEFT = "leftalign";
    public static final String ALIGN_RIGHT = "rightalign";

    /**
     * Header text for the column, returned unchanged by getTitle.
     */
    private final String title;
    private final Function<BoType, ValueType> valueStrategy;
    private final Function<ValueType, String> renderer;
    private final String alignment;

    private StringColumn(final String title,
                         final Function<BoType, ValueType> valueStrategy,
                         final Function<ValueType, String> renderer) {
        this(title, valueStrategy, renderer, ALIGN_LEFT);
    }


    /**
     * Use this form when the extracted value is already a string; the identity renderer passes it
     * through unchanged.
     */
    public static <BO> StringColumn<BO, String> create(final String title,
                                                       final Function<BO, String> valueStrategy) {
        return new StringColumn<>(title, valueStrategy, Function.identity());
    }


    public static <BO, OBJ> StringColumn<BO, OBJ> create(final String title,
                                                         final Function<BO, OBJ> valueStrategy,
                                                         final Function<OBJ, String> renderer) {
        return new StringColumn<>(title, valueStrategy, renderer);
    }


    public StringColumn(final String title,
                        final Function<BoType, ValueType> valueStrategy,
                        final Function<ValueType, String> renderer,
                        final String alignment) {
        this.title = title;
        this.valueStrategy = valueStrategy;
        this.renderer = renderer;
        this.alignment = alignment;
    }


    public String getTitle() {
        return this.title;
    }


    /**
     * Returns an empty cell for a null value without calling the renderer. A renderer result that
     * is null, empty or only whitespace also becomes "", so a value rendered as "  " yields "".
     */
    public String render(final BoType bo) {
        final ValueType value = this.valueStrategy.apply(bo);
        if (value == null) {
            return "";
        }

        return StringUtils.defaultIfBlank(this.renderer.apply(value), "");
    }

    /**
     * A null or blank alignment, which only the public constructor can pass, reads back as
     * ALIGN_LEFT.
     */
    public String getAlignment() {
        return StringUtils.defaultIfBlank(this.alignment, ALIGN_LEFT);
    }
}
