// Stand-in of the host platform: an item of a combo (value and caption).
package kd.bos.form.field;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Pairs a combo value with its caption; equals and hashCode compare the value and String.valueOf
 * of the caption.
 */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComboItem && Objects.equals(value, ((ComboItem) o).value)
                && Objects.equals(String.valueOf(caption), String.valueOf(((ComboItem) o).caption));
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, String.valueOf(caption));
    }
}
