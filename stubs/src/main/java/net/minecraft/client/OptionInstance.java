// Stand-in for Minecraft's OptionInstance: one settable option value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
