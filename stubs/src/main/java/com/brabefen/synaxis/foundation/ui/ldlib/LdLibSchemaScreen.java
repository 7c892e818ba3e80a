// Stand-in for Synaxis' generated settings screen: turns a block entity's UiSchema into LDLib elements bound to its state.
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The root fills the screen; pages hold groups and each field is one line that follows its state
 * key: "label: value" when read-only, else the label and a text field that sends the entry's
 * command. Toggles and options are buttons that send the next value; actions send Unit.
 */
public final class LdLibSchemaScreen {
    private LdLibSchemaScreen() {
    }

    public static ModularUI build(OnPhysicsBodyBlockEntity blockEntity, Player player) {
        UIElement root = LdLibPresetFactory.root().setId("synaxis_settings_root");
        UiSubscriptionBag subscriptions = UiSubscriptionBag.attachTo(root);
        Map<String, Consumer<Boolean>> visibility = new LinkedHashMap<>();
        UIElement current = root;
        for (UiSchema.Entry entry : blockEntity.uiSchema().entries()) {
            UIElement element = switch (entry.kind()) {
                case PAGE, GROUP -> titled(entry.label());
                case ACTION -> button(entry.label(), () -> send(blockEntity, player, unitCommand(entry), Unit.INSTANCE));
                case TOGGLE -> toggle(blockEntity, player, entry, subscriptions);
                case OPTION -> option(blockEntity, player, (UiSchema.Option<?>) entry, subscriptions);
                case TEXT, NUMBER -> entry.command() != null ? editableLine(blockEntity, player, entry, subscriptions)
                    : valueLine(blockEntity, entry, subscriptions);
                default -> valueLine(blockEntity, entry, subscriptions);
            };
            // A page's lines follow its title line.
            element.layout(layout -> {
                if (entry.kind() == UiSchema.Kind.PAGE) {
                    layout.paddingTop = LdLibPresetFactory.LINE_HEIGHT;
                } else {
                    layout.height(LdLibPresetFactory.LINE_HEIGHT);
                }
            });
            if (entry.id() != null) {
                element.setId(entry.id());
                visibility.put(entry.id(), element::setDisplay);
            }
            if (entry.kind() == UiSchema.Kind.PAGE) {
                root.addChild(element);
                current = element;
            } else {
                current.addChild(element);
            }
        }
        for (UiSchema.Behavior behavior : blockEntity.uiSchema().behaviors()) {
            subscriptions.add(behavior.attach(blockEntity.state(), visibility));
        }
        return ModularUI.of(UI.of(root, List.of()), player);
    }

    private static UIElement titled(Component title) {
        Label label = new Label();
        label.setText(title == null ? Component.empty() : title);
        return label;
    }

    private static Button button(Component text, Runnable onClick) {
        Button button = new Button();
        button.setText(text == null ? Component.empty() : text);
        button.setOnClick(event -> onClick.run());
        return button;
    }

    private static <T> UIElement valueLine(OnPhysicsBodyBlockEntity blockEntity, UiSchema.Entry entry, UiSubscriptionBag subscriptions) {
        @SuppressWarnings("unchecked")
        StateKey<T> key = (StateKey<T>) entry.key();
        Label line = new Label();
        subscriptions.add(blockEntity.state().listen(key, value -> line.setText(
            Component.empty().append(entry.label() == null ? Component.literal(key.id().getPath()) : entry.label())
                .append(": " + format(entry.format(), value))), true));
        return line;
    }

    /** The label, then a field showing the value; entered text goes out as the entry's command (a number clamped to its range). */
    private static <T> UIElement editableLine(OnPhysicsBodyBlockEntity blockEntity, Player player, UiSchema.Entry entry, UiSubscriptionBag subscriptions) {
        @SuppressWarnings("unchecked")
        StateKey<T> key = (StateKey<T>) entry.key();
        @SuppressWarnings("unchecked")
        CommandKey<T> command = (CommandKey<T>) entry.command();
        Label label = new Label();
        label.setText(entry.label() == null ? Component.literal(key.id().getPath()) : entry.label());
        label.layout(layout -> layout.widthPercent(50));
        TextField field = new TextField();
        field.layout(layout -> layout.widthPercent(50));
        if (entry.kind() == UiSchema.Kind.NUMBER) {
            field.setNumbersOnlyDouble(entry.min(), entry.max());
        }
        field.setTextResponder(text -> {
            T value = parse(entry, key.fallback(), text);
            if (value != null) {
                send(blockEntity, player, command, value);
            }
        });
        subscriptions.add(blockEntity.state().listen(key, value -> field.setText(String.valueOf(value), false), true));
        UIElement line = new UIElement();
        line.layout(layout -> layout.flexDirection(FlexDirection.ROW));
        line.addChildren(label, field);
        return line;
    }

    /** Text as is; a number of the key's type, clamped to the entry's range; null for text that is no number. */
    @SuppressWarnings("unchecked")
    private static <T> @Nullable T parse(UiSchema.Entry entry, T fallback, String text) {
        if (!(fallback instanceof Number)) {
            return (T) text;
        }
        double number;
        try {
            number = Double.parseDouble(text.trim());
        } catch (NumberFormatException notANumber) {
            return null;
        }
        number = Math.max(entry.min(), Math.min(entry.max(), number));
        Object value = fallback instanceof Integer ? (Object) (int) Math.round(number)
            : fallback instanceof Float ? (Object) (float) number : (Object) number;
        return (T) value;
    }

    private static UIElement toggle(OnPhysicsBodyBlockEntity blockEntity, Player player, UiSchema.Entry entry, UiSubscriptionBag subscriptions) {
        @SuppressWarnings("unchecked")
        StateKey<Boolean> key = (StateKey<Boolean>) entry.key();
        @SuppressWarnings("unchecked")
        CommandKey<Boolean> command = (CommandKey<Boolean>) entry.command();
        Button button = button(entry.label(), () -> send(blockEntity, player, command, !Boolean.TRUE.equals(blockEntity.getState(key))));
        subscriptions.add(blockEntity.state().listen(key, value -> button.setText(
            Component.empty().append(entry.label()).append(": " + Boolean.TRUE.equals(value))), true));
        return button;
    }

    /** Each click sends the next enum constant. */
    private static <E extends Enum<E>> UIElement option(OnPhysicsBodyBlockEntity blockEntity, Player player, UiSchema.Option<E> entry, UiSubscriptionBag subscriptions) {
        @SuppressWarnings("unchecked")
        StateKey<E> key = (StateKey<E>) entry.key();
        @SuppressWarnings("unchecked")
        CommandKey<E> command = (CommandKey<E>) entry.command();
        E[] values = entry.type().getEnumConstants();
        Button button = button(entry.label(), () -> send(blockEntity, player, command,
            values[(blockEntity.getState(key).ordinal() + 1) % values.length]));
        subscriptions.add(blockEntity.state().listen(key, value -> button.setText(
            Component.empty().append(entry.label()).append(": ").append(entry.optionLabel(value))), true));
        return button;
    }

    @SuppressWarnings("unchecked")
    private static CommandKey<Unit> unitCommand(UiSchema.Entry entry) {
        return (CommandKey<Unit>) entry.command();
    }

    private static <T> void send(OnPhysicsBodyBlockEntity blockEntity, Player player, CommandKey<T> command, T value) {
        if (command != null) {
            LdLibCommandBridge.invoke(blockEntity, player, command, value);
        }
    }

    private static String format(String format, Object value) {
        return format != null && value instanceof Number ? String.format(Locale.ROOT, format, value) : String.valueOf(value);
    }
}
