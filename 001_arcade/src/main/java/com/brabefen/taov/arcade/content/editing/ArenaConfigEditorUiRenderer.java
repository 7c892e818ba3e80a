/*
 * Builds the client-side editor screen for an arena config stored on a held item, and keeps the
 * item and the server in step with every edit. All widgets share one draft through a single-slot
 * array. Each callback replaces the draft with an updated copy and then calls sync. sync writes
 * the draft's tag into the held stack, refreshes the main-area summary and sends the draft to the
 * server; only the Apply button sets the apply flag. The area list and the two floating overlays,
 * for tags and for import, rebuild their own rows from the current draft after changing it, and
 * the overlays stay hidden until their open methods run.
 */
package com.brabefen.taov.arcade.content.editing;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundArenaEditorImportPayload;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundArenaEditorPayload;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static members; the private constructor means it is never instantiated.
 */
final class ArenaConfigEditorUiRenderer {
    private ArenaConfigEditorUiRenderer() {
    }

    /**
     * Root panel size; with the 6-unit padding the content area is 318 by 242.
     */
    private static final float ROOT_WIDTH = 330F;
    private static final float ROOT_HEIGHT = 254F;
    /**
     * Shared height of every row, label, button and field, so all rows line up.
     */
    private static final float ROW_HEIGHT = 18F;

    /**
     * Style class names matched by the selectors in LSS, which the root panel carries as a local
     * stylesheet.
     */
    private static final String ROOT_CLASS = "__arcade_editor_root__";
    private static final String WINDOW_CLASS = "__arcade_editor_window__";
    private static final String VALUE_CLASS = "__arcade_editor_value__";
    private static final String LSS = ".__arcade_editor_root__ {\n  background: built-in(ui-ore:BORDER_7);\n}\n\n.__arcade_editor_window__ {\n  background: built-in(ui-ore:BORDER_7);\n}\n\n.__arcade_editor_value__ {\n  background: built-in(ui-ore:RECT2);\n  padding-all: 2;\n}\n";
    private static final int TEXT = 0xFFFFFF;
    private static final int VALUE = 0xFFFFFF;
    private static final int MUTED = 0xC8C8C8;
    /**
     * Label of the main-area row most recently built by render; sync rewrites its text whenever it
     * is set. Being static, it is shared by every editor built here.
     */
    private static Label mainAreaSummary;

    /**
     * Builds the whole screen from the initial draft. The overlays are created before the area
     * list because its T buttons open the tag overlay. Both overlays are added after the in-flow
     * rows, and being absolutely positioned they take no space in the column. The area list gets
     * about 88 units of height: 242 minus seven 18-high rows and seven 4-unit gaps.
     */
    static @NotNull ModularUI render(
            @NotNull HeldItemUIMenuType.HeldItemUIHolder holder,
            @NotNull ArenaConfigEditorItem.Draft initial
    ) {
        // Single-element holder so the callbacks can replace the current draft
        var draft = new ArenaConfigEditorItem.Draft[]{initial};
        var root = panel("arena_editor_root", ROOT_WIDTH, ROOT_HEIGHT);
        root.addChild(title("Arena Config Editor"));
        // Each field's responder copies the new value into the draft and syncs without applying,
        // so the held item follows what is typed.
        root.addChild(fieldRow("arena_id", "Arena ID", initial.arenaId(), value -> {
            draft[0] = draft[0].withArenaId(value);
            sync(holder, draft[0], false);
        }));
        root.addChild(fieldRow("space_id", "Space ID", initial.spaceId(), value -> {
            draft[0] = draft[0].withSpaceId(value);
            sync(holder, draft[0], false);
        }));
        root.addChild(fieldRow("display_name", "Display", initial.displayName(), value -> {
            draft[0] = draft[0].withDisplayName(value);
            sync(holder, draft[0], false);
        }));
        root.addChild(fieldRow("level_id", "Level", initial.levelId(), value -> {
            draft[0] = draft[0].withLevelId(value);
            sync(holder, draft[0], false);
        }));
        var overlay = new TagOverlay(holder, draft);
        var importOverlay = new ImportOverlay(holder, draft);
        var areaList = new AreaList(holder, draft, overlay);
        root.addChild(mainAreaRow(holder, draft));
        root.addChild(areaList);
        root.addChild(actionRow(holder, draft, importOverlay));
        root.addChild(importOverlay);
        root.addChild(overlay);
        // The screen is built with the merged ore stylesheet and opened for the holder's player.
        return ModularUI.of(
                UI.of(root, List.of(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.ORE_MERGED))),
                holder.player
        );
    }

    /**
     * The summary starts from the initial main area and is kept in mainAreaSummary so later syncs
     * can update it. Edit only marks the main area as the editing target and syncs; the corners
     * themselves are not changed here.
     */
    private static UIElement mainAreaRow(
            HeldItemUIMenuType.HeldItemUIHolder holder,
            ArenaConfigEditorItem.Draft[] draft
    ) {
        var row = rowOnly("arena_editor_main_area");
        var summary = label(Component.literal("mainArea: " + areaSummary(draft[0].mainArea())), VALUE, Horizontal.LEFT);
        summary.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
        });
        mainAreaSummary = summary;
        var edit = button("Edit", 36F);
        edit.setOnClick(event -> {
            draft[0] = draft[0].withEditingTarget("main");
            sync(holder, draft[0], false);
        });
        row.addChildren(summary, edit);
        return row;
    }

    /**
     * Apply is the only control that syncs with apply set to true. Apply and Import both clear the
     * editing target first, so no area stays marked for editing after either one.
     */
    private static UIElement actionRow(
            HeldItemUIMenuType.HeldItemUIHolder holder,
            ArenaConfigEditorItem.Draft[] draft,
            ImportOverlay importOverlay
    ) {
        var row = rowOnly("arena_editor_actions");
        var apply = button("Apply", 54F);
        apply.setOnClick(event -> {
            draft[0] = draft[0].withEditingTarget("");
            sync(holder, draft[0], true);
        });
        var importButton = button("Import", 54F);
        importButton.setOnClick(event -> {
            draft[0] = draft[0].withEditingTarget("");
            sync(holder, draft[0], false);
            // The dialog is prefilled with the arena ID read after the sync, so it matches the
            // stored draft.
            importOverlay.open(draft[0].arenaId());
        });
        row.addChildren(apply, importButton);
        return row;
    }

    /**
     * Runs three steps in order: store in the stack, relabel the summary, then send to the server.
     * The draft is serialized twice, once for each use. Example: after Edit on a main area with
     * only A at 0, 64, 0, the label reads "mainArea: A=0, 64, 0 B=- *".
     */
    private static void sync(
            HeldItemUIMenuType.HeldItemUIHolder holder,
            ArenaConfigEditorItem.Draft draft,
            boolean apply
    ) {
        ArenaConfigEditorItem.writeDraft(holder.itemStack, draft.toTag());
        // The main area's summary is recomputed on every sync. The trailing " *" marks the main
        // area as the editing target.
        if (mainAreaSummary != null) {
            var mainTarget = "main".equals(draft.editingTarget());
            mainAreaSummary.setText(Component.literal("mainArea: " + areaSummary(draft.mainArea()) + (mainTarget ? " *" : "")));
        }
        // Sent on every sync, so the server receives each intermediate draft and not only applied
        // ones.
        PacketDistributor.sendToServer(
                new ServerboundArenaEditorPayload(holder.hand, draft.toTag(), apply)
        );
    }

    /**
     * The class and local stylesheet give the root its background. Children stack in a column,
     * stretched to full width with 4-unit gaps.
     */
    private static UIElement panel(String id, float width, float height) {
        return new UIElement()
                .setId(id)
                .addClass(ROOT_CLASS)
                .addLocalStylesheet(LSS)
                .layout(layout -> {
                    layout.width(width);
                    layout.height(height);
                    layout.paddingAll(6F);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.STRETCH);
                    layout.gapAll(4F);
                });
    }

    /**
     * Full-width label one row high.
     */
    private static Label title(String text) {
        var label = label(Component.literal(text), TEXT, Horizontal.LEFT);
        label.layout(layout -> {
            layout.widthPercent(100F);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * The responder is attached after the field's initial text is set, so filling the field never
     * triggers it.
     */
    private static UIElement fieldRow(
            String id,
            String name,
            String value,
            Consumer<String> responder
    ) {
        var field = textField("arena_editor_" + id, value);
        field.setTextResponder(responder);
        return row(id, name, field);
    }

    /**
     * Label on the left is fixed at 58 wide and never shrinks; the control flexes into the rest.
     * In the root panel a control gets 318 - 58 - 4 = 256 units.
     */
    private static UIElement row(String id, String name, UIElement control) {
        var row = rowOnly("arena_editor_" + id);
        var label = label(Component.literal(name), TEXT, Horizontal.LEFT);
        label.layout(layout -> {
            layout.width(58F);
            layout.height(ROW_HEIGHT);
            layout.flexShrink(0F);
        });
        control.layout(layout -> {
            layout.flex(1f);
            layout.height(ROW_HEIGHT);
        });
        row.addChildren(label, control);
        return row;
    }

    /**
     * Full-width horizontal strip of fixed height that never shrinks, so a short column cannot
     * compress rows; the flexible lists absorb the difference instead.
     */
    private static UIElement rowOnly(String id) {
        return new UIElement()
                .setId(id)
                .layout(layout -> {
                    layout.widthPercent(100F);
                    layout.height(ROW_HEIGHT);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(4F);
                    layout.flexShrink(0F);
                });
    }

    /**
     * Adaptive sizing is off, so the label's box comes from its layout, not its text, and long
     * text uses the hover-roll wrap mode inside that box.
     */
    private static Label label(Component text, int color, Horizontal horizontal) {
        var label = new Label();
        label.setText(text);
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .textColor(color)
                .textShadow(false)
                .fontSize(8F)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    /**
     * Fixed width, no padding and no shrinking, so buttons keep their size while neighbouring
     * labels flex.
     */
    private static Button button(String text, float width) {
        var button = new Button();
        button.setText(Component.literal(text));
        button.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            layout.paddingAll(0F);
            layout.flexShrink(0F);
        });
        return button;
    }

    private static TextField textField(String id, String value) {
        var field = new TextField();
        field.setId(id);
        // A null value shows as an empty field.
        field.setText(value == null ? "" : value);
        field.textFieldStyle(style -> style
                .textColor(-1)
                .cursorColor(-1)
                .textShadow(false)
                .fontSize(8F));
        field.layout(layout -> {
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(2F);
        });
        return field;
    }

    /**
     * Dropdown that shows each value through String.valueOf and closes after a pick. The visible
     * item count equals the number of values but is at least 1, so an empty candidate list still
     * gets a valid count.
     */
    private static <T> Selector<T> selector(List<T> values, T selected) {
        var selector = new Selector<T>();
        selector.setCandidates(values);
        selector.setCandidateUIProvider(value -> label(Component.literal(String.valueOf(value)), VALUE, Horizontal.LEFT));
        selector.setSelected(selected, false);
        selector.selectorStyle(style -> style
                .maxItemCount(Math.max(1, values.size()))
                .closeAfterSelect(true));
        return selector;
    }

    /**
     * Shows both corners while the area is incomplete, with "-" for a missing one, and "min ->
     * max" once complete() yields a box. Example: only A at 1, 2, 3 gives "A=1, 2, 3 B=-".
     */
    private static String areaSummary(ArenaConfigEditorItem.AreaDraft area) {
        var complete = area.complete();
        if (complete.isEmpty()) {
            return "A=" + pos(area.posA()) + " B=" + pos(area.posB());
        }
        return complete.get().min().toShortString() + " -> " + complete.get().max().toShortString();
    }

    private static String pos(Optional<BlockPos> pos) {
        return pos.map(Vec3i::toShortString).orElse("-");
    }

    /**
     * Lists the draft's named areas, with an input row to add one. refresh rebuilds the rows from
     * draft[0] after each add or delete. Field initializers run before the constructor body, so
     * top() and list() can use areaId and list.
     */
    private static final class AreaList extends UIElement {
        private final HeldItemUIMenuType.HeldItemUIHolder holder;
        private final ArenaConfigEditorItem.Draft[] draft;
        private final TagOverlay overlay;
        private final TextField areaId = textField("arena_editor_area_id_input", "");
        private final ScrollerView list = new ScrollerView();

        private AreaList(
                HeldItemUIMenuType.HeldItemUIHolder holder,
                ArenaConfigEditorItem.Draft[] draft,
                TagOverlay overlay
        ) {
            this.holder = holder;
            this.draft = draft;
            this.overlay = overlay;
            setId("arena_editor_area_list_panel");
            layout(layout -> {
                layout.widthPercent(100F);
                layout.flex(1f);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(3F);
            });
            // Fills the list once for the initial draft.
            addChildren(top(), list());
            refresh();
        }

        private UIElement top() {
            var row = rowOnly("arena_editor_area_add_row");
            areaId.layout(layout -> {
                layout.flex(1f);
                layout.height(ROW_HEIGHT);
            });
            var add = button("+", 22F);
            add.setOnClick(event -> {
                // The typed ID is sanitized with an empty fallback, and a blank result is ignored.
                var id = ArenaConfigEditorItem.sanitizeAreaId(areaId.getText(), "");
                if (id.isBlank()) {
                    return;
                }
                var areas = new ArrayList<>(draft[0].areas());
                boolean exists = areas.stream().anyMatch(area -> area.areaId().equals(id));
                // A duplicate ID changes nothing and leaves the typed text in the field. A new
                // area is appended with no tags and no corners, then the editing target is cleared
                // and the input emptied.
                if (!exists) {
                    areas.add(new ArenaConfigEditorItem.AreaDraft(id, Set.of(), Optional.empty(), Optional.empty()));
                    draft[0] = draft[0].withAreas(areas).withEditingTarget("");
                    areaId.setText("");
                    sync(holder, draft[0], false);
                    refresh();
                }
            });
            row.addChildren(areaId, add);
            return row;
        }

        private ScrollerView list() {
            list.setId("arena_editor_area_list");
            list.addClass(VALUE_CLASS);
            list.layout(layout -> {
                layout.widthPercent(100F);
                layout.flex(1f);
            });
            // The content column grows with its rows, so the view scrolls vertically; the
            // horizontal scroller is hidden.
            list.viewContainer(container -> container.layout(layout -> {
                layout.widthPercent(100F);
                layout.heightAuto();
                layout.flexDirection(FlexDirection.COLUMN);
                layout.gapAll(2F);
            }));
            list.horizontalScroller(scroller -> scroller.setDisplay(false));
            return list;
        }

        /**
         * Rebuilds every row from the current draft, or shows one muted "No areas" label when
         * there are none.
         */
        private void refresh() {
            list.clearAllScrollViewChildren();
            if (draft[0].areas().isEmpty()) {
                var empty = label(Component.literal("No areas"), MUTED, Horizontal.LEFT);
                empty.layout(layout -> {
                    layout.widthPercent(100F);
                    layout.height(ROW_HEIGHT);
                });
                list.addScrollViewChild(empty);
                return;
            }
            draft[0].areas().forEach(area -> list.addScrollViewChild(rowFor(area)));
        }

        /**
         * E marks this area as the editing target, T clears the target and opens the tag overlay
         * for it, and x removes it. Each button captures the area as it was when the row was
         * built, but acts on the current draft by ID.
         */
        private UIElement rowFor(ArenaConfigEditorItem.AreaDraft area) {
            var row = rowOnly("arena_editor_area_" + area.areaId());
            var summary = label(Component.literal(area.areaId() + ": " + areaSummary(area)), VALUE, Horizontal.LEFT);
            summary.layout(layout -> {
                layout.flex(1f);
                layout.height(ROW_HEIGHT);
            });
            var edit = button("E", 20F);
            edit.style(style -> style.tooltips(Component.literal("Edit selection")));
            edit.setOnClick(event -> {
                draft[0] = draft[0].withEditingTarget(area.areaId());
                sync(holder, draft[0], false);
            });
            var tag = button("T", 20F);
            tag.style(style -> style.tooltips(Component.literal("Edit tags")));
            tag.setOnClick(event -> {
                draft[0] = draft[0].withEditingTarget("");
                sync(holder, draft[0], false);
                overlay.open(area.areaId());
            });
            var delete = button("x", 20F);
            delete.setOnClick(event -> {
                // Keeps every area whose ID differs, then clears the target, syncs and rebuilds
                // the rows.
                var areas = new ArrayList<>(draft[0].areas().stream()
                        .filter(candidate -> !candidate.areaId().equals(area.areaId()))
                        .toList());
                draft[0] = draft[0].withAreas(areas).withEditingTarget("");
                sync(holder, draft[0], false);
                refresh();
            });
            row.addChildren(summary, edit, tag, delete);
            return row;
        }
    }

    /**
     * Floating window for the tags of the area named by targetAreaId. Placed at 70, 48 with a size
     * of 220 by 144, it fits inside the 330-wide root. After padding, four 18-high rows and four
     * 4-unit gaps, the tag list gets 134 - 88 = 46 units.
     */
    private static final class TagOverlay extends UIElement {
        private final HeldItemUIMenuType.HeldItemUIHolder holder;
        private final ArenaConfigEditorItem.Draft[] draft;
        private final TextField manual = textField("arena_editor_tag_manual", "");
        private final ScrollerView list = new ScrollerView();
        private String targetAreaId = "";

        private TagOverlay(HeldItemUIMenuType.HeldItemUIHolder holder, ArenaConfigEditorItem.Draft[] draft) {
            this.holder = holder;
            this.draft = draft;
            setId("arena_editor_tag_overlay");
            addClass(WINDOW_CLASS);
            layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.left(70F);
                layout.top(48F);
                layout.width(220F);
                layout.height(144F);
                layout.paddingAll(5F);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(4F);
            });
            // Interaction events stop here instead of propagating further. The overlay starts
            // hidden and holds only a header, since no area is targeted yet.
            stopInteractionEventsPropagation();
            setDisplay(false);
            build();
        }

        /**
         * Rebuilds on every open, so the selectors reset to the first category and its first tag.
         */
        void open(String areaId) {
            this.targetAreaId = areaId;
            setDisplay(true);
            build();
        }

        /**
         * Children are cleared and recreated, but manual and list are fields reused across builds,
         * so typed text survives reopening.
         */
        private void build() {
            clearAllChildren();
            addChild(header());
            // With no target area there is nothing to edit, so only the header is shown.
            if (targetAreaId.isBlank()) {
                return;
            }
            // Defaults to the first catalog category and its first tag, or empty strings when the
            // catalog has none.
            var category = ArenaAreaTagCatalog.categories().isEmpty()
                    ? ""
                    : ArenaAreaTagCatalog.categories().get(0);
            var tag = ArenaAreaTagCatalog.tags(category).isEmpty()
                    ? ""
                    : ArenaAreaTagCatalog.tags(category).get(0);
            var categorySelector = selector(ArenaAreaTagCatalog.categories(), category);
            var tagSelector = selector(ArenaAreaTagCatalog.tags(category), tag);
            // Changing category swaps the tag candidates; if any exist, the first is selected and
            // copied into the manual field. An empty category leaves the field as it was.
            categorySelector.setOnValueChanged(value -> {
                var tags = ArenaAreaTagCatalog.tags(value);
                tagSelector.setCandidates(tags);
                if (!tags.isEmpty()) {
                    tagSelector.setSelected(tags.get(0), false);
                    manual.setText(tags.get(0));
                }
            });
            // A picked tag is copied into the manual field, where it can still be edited before
            // pressing +.
            tagSelector.setOnValueChanged(value -> manual.setText(value == null ? "" : value));
            addChild(row("tag_category", "Kind", categorySelector));
            addChild(row("tag_value", "Tag", tagSelector));
            var addRow = rowOnly("arena_editor_tag_add_row");
            manual.layout(layout -> {
                layout.flex(1f);
                layout.height(ROW_HEIGHT);
            });
            var add = button("+", 22F);
            // + adds whatever the manual field holds, not the selector's value.
            add.setOnClick(event -> addTag(manual.getText()));
            addRow.addChildren(manual, add);
            addChild(addRow);
            addChild(list());
            refreshTags();
        }

        private UIElement header() {
            var row = rowOnly("arena_editor_tag_header");
            var title = label(Component.literal("Tags: " + targetAreaId), TEXT, Horizontal.LEFT);
            title.layout(layout -> {
                layout.flex(1f);
                layout.height(ROW_HEIGHT);
            });
            // Closing clears the editing target and syncs before hiding.
            var close = button("x", 20F);
            close.setOnClick(event -> {
                draft[0] = draft[0].withEditingTarget("");
                sync(holder, draft[0], false);
                setDisplay(false);
            });
            row.addChildren(title, close);
            return row;
        }

        private ScrollerView list() {
            list.setId("arena_editor_tag_list");
            list.addClass(VALUE_CLASS);
            list.layout(layout -> {
                layout.widthPercent(100F);
                layout.flex(1f);
            });
            list.viewContainer(container -> container.layout(layout -> {
                layout.widthPercent(100F);
                layout.heightAuto();
                layout.flexDirection(FlexDirection.COLUMN);
                layout.gapAll(2F);
            }));
            list.horizontalScroller(scroller -> scroller.setDisplay(false));
            return list;
        }

        /**
         * The tag is sanitized first and blank results are ignored. A tag already present is not
         * added twice, because the set holds unique values.
         */
        private void addTag(String value) {
            var tag = ArenaConfigEditorItem.sanitizeTag(value);
            if (tag.isBlank()) {
                return;
            }
            mutateTags(tags -> tags.add(tag));
        }

        private void removeTag(String value) {
            mutateTags(tags -> tags.remove(value));
        }

        /**
         * Copies the target area's tags into a LinkedHashSet, which keeps insertion order, applies
         * the change and stores the new set. It then clears the editing target, syncs and redraws
         * the list.
         */
        private void mutateTags(Consumer<LinkedHashSet<String>> mutator) {
            draft[0] = draft[0].mapArea(targetAreaId, area -> {
                var tags = new LinkedHashSet<>(area.tags());
                mutator.accept(tags);
                return area.withTags(tags);
            }).withEditingTarget("");
            sync(holder, draft[0], false);
            refreshTags();
        }

        /**
         * Looks up the target area by ID in the current draft. If it no longer exists or has no
         * tags, a muted "No tags" label is shown instead.
         */
        private void refreshTags() {
            list.clearAllScrollViewChildren();
            var area = draft[0].areas().stream()
                    .filter(candidate -> candidate.areaId().equals(targetAreaId))
                    .findFirst();
            if (area.isEmpty() || area.get().tags().isEmpty()) {
                var empty = label(Component.literal("No tags"), MUTED, Horizontal.LEFT);
                empty.layout(layout -> {
                    layout.widthPercent(100F);
                    layout.height(ROW_HEIGHT);
                });
                list.addScrollViewChild(empty);
                return;
            }
            area.get().tags().forEach(tag -> {
                // Colons in the tag become underscores in the row ID; a tag "a:b" gives
                // arena_editor_tag_a_b.
                var row = rowOnly("arena_editor_tag_" + tag.replace(':', '_'));
                var summary = label(Component.literal(tag), VALUE, Horizontal.LEFT);
                summary.layout(layout -> {
                    layout.flex(1f);
                    layout.height(ROW_HEIGHT);
                });
                var remove = button("x", 20F);
                remove.setOnClick(event -> removeTag(tag));
                row.addChildren(summary, remove);
                list.addScrollViewChild(row);
            });
        }
    }

    /**
     * Small dialog that asks for an arena name to import. It is built once in the constructor, and
     * open only sets the name and shows it. Height check: 10 of padding, three 18-high rows and
     * two 4-unit gaps make 72, which fits within 76.
     */
    private static final class ImportOverlay extends UIElement {
        private final HeldItemUIMenuType.HeldItemUIHolder holder;
        private final ArenaConfigEditorItem.Draft[] draft;
        private final TextField name = textField("arena_editor_import_name", "");

        private ImportOverlay(HeldItemUIMenuType.HeldItemUIHolder holder, ArenaConfigEditorItem.Draft[] draft) {
            this.holder = holder;
            this.draft = draft;
            setId("arena_editor_import_overlay");
            addClass(WINDOW_CLASS);
            layout(layout -> {
                layout.positionType(TaffyPosition.ABSOLUTE);
                layout.left(82F);
                layout.top(74F);
                layout.width(188F);
                layout.height(76F);
                layout.paddingAll(5F);
                layout.flexDirection(FlexDirection.COLUMN);
                layout.alignItems(AlignItems.STRETCH);
                layout.gapAll(4F);
            });
            stopInteractionEventsPropagation();
            setDisplay(false);
            build();
        }

        void open(String currentArenaId) {
            // Prefills with the current arena ID, or empty when it is null.
            name.setText(currentArenaId == null ? "" : currentArenaId);
            setDisplay(true);
        }

        private void build() {
            clearAllChildren();
            var header = rowOnly("arena_editor_import_header");
            var title = label(Component.literal("Import arena"), TEXT, Horizontal.LEFT);
            title.layout(layout -> {
                layout.flex(1f);
                layout.height(ROW_HEIGHT);
            });
            var close = button("x", 20F);
            // Close only hides the dialog; nothing is synced or sent.
            close.setOnClick(event -> setDisplay(false));
            header.addChildren(title, close);
            addChild(header);
            addChild(row("import_name", "Name", name));
            var confirm = button("Import", 54F);
            // Confirm clears the editing target and syncs first, so the editor payload is sent
            // before the import payload. The name is sent as typed, with no sanitizing here.
            confirm.setOnClick(event -> {
                draft[0] = draft[0].withEditingTarget("");
                sync(holder, draft[0], false);
                PacketDistributor.sendToServer(
                        new ServerboundArenaEditorImportPayload(
                                holder.hand,
                                name.getText()
                        )
                );
                setDisplay(false);
            });
            var confirmRow = rowOnly("arena_editor_import_confirm_row");
            confirmRow.addChild(confirm);
            addChild(confirmRow);
        }
    }

}
