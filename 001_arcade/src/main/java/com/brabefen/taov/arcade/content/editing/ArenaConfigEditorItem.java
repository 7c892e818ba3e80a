/*
 * Turns a held item into an arena editor whose working state, a Draft with ids, a level id, a main
 * area and tagged areas, is stored as an NBT compound in the stack's custom data. Left-clicks via
 * handleLeftClick set corner A and uses on a block set corner B of the area named by the draft's
 * editing target, while sneak-use opens a UI built from that draft. Each change reads the draft,
 * builds a new record and stores it through writeDraft. saveDraft exports a space JSON file and an
 * arena JSON file in world folders; importDraft reads both back.
 */
package com.brabefen.taov.arcade.content.editing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Implements HeldItemUI so the menu factory can ask the held stack for its screen; createUI
 * renders the draft currently stored on that stack.
 */
public final class ArenaConfigEditorItem extends Item implements HeldItemUIMenuType.HeldItemUI {
    public static final String ID = "arena_config_editor";
    /**
     * Pretty printing makes the exported JSON indented and multi-line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * All draft data sits under this one compound key, so writeDraft replaces only this entry and
     * leaves other custom data on the stack as it is.
     */
    private static final String ROOT_KEY = "TaovArcadeArenaConfigEditor";
    /**
     * The keys below name NBT fields of the stored draft and its areas; the JSON field names used
     * for export and import are written as literals further down.
     */
    private static final String ARENA_ID_KEY = "ArenaId";
    private static final String SPACE_ID_KEY = "SpaceId";
    private static final String DISPLAY_NAME_KEY = "DisplayName";
    private static final String LEVEL_ID_KEY = "LevelId";
    private static final String EDITING_TARGET_KEY = "EditingTarget";
    private static final String MAIN_AREA_KEY = "MainArea";
    private static final String AREAS_KEY = "Areas";
    private static final String AREA_ID_KEY = "AreaId";
    private static final String TAGS_KEY = "Tags";
    private static final String POS_A_KEY = "PosA";
    private static final String POS_B_KEY = "PosB";
    /**
     * Reserved editing target that routes clicks to the main area instead of a named area; the
     * main area's id is also forced to this value.
     */
    private static final String MAIN_TARGET = "main";

    public ArenaConfigEditorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Sneaking clicks are declined here; sneak-use is what opens the editor in use.
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) return InteractionResult.PASS;
        // The client reports success without touching the draft; the selection is written only on
        // the server side.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.PASS;
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        // Using the item on a block sets corner B, while corner A comes from left-clicks through
        // handleLeftClick.
        setSelectionPoint(context.getItemInHand(), player, context.getClickedPos(), SelectionPoint.B);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Plain use does nothing; only sneaking opens the UI.
        if (!player.isShiftKeyDown()) return InteractionResultHolder.pass(stack);
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // The level id is filled before opening, so a draft without one shows the dimension
            // the player is standing in.
            ensureLevelId(stack, serverPlayer);
            HeldItemUIMenuType.openUI(serverPlayer, hand);
        }
        // Both sides report the use as handled, CONSUME on the client and SUCCESS on the server.
        return new InteractionResultHolder<>(level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS, stack);
    }

    @Override
    public ModularUI createUI(HeldItemUIMenuType.HeldItemUIHolder holder) {
        return ArenaConfigEditorUiRenderer.render(holder, draft(holder.itemStack));
    }

    /**
     * Returns false when the stack in that hand is not this editor, so the caller can let the
     * click proceed, and true after recording corner A.
     */
    public static boolean handleLeftClick(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof ArenaConfigEditorItem)) return false;
        setSelectionPoint(stack, player, pos, SelectionPoint.A);
        return true;
    }

    /**
     * Reads a copy of the stored tag, so a missing or empty entry yields Draft.defaults().
     */
    public static Draft draft(ItemStack stack) {
        return Draft.fromTag(root(stack));
    }

    /**
     * Normalizes any incoming tag, for example one edited by the UI, by parsing it into a Draft
     * and serializing it again, so the record constructors sanitize ids, tags and positions before
     * the compound is stored.
     */
    public static void writeDraft(ItemStack stack, CompoundTag tag) {
        Draft draft = Draft.fromTag(tag);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.put(ROOT_KEY, draft.toTag()));
    }

    /**
     * Nothing is written unless both corners of the main area are set, because the space file's
     * mainArea box is built from them.
     */
    public static void saveDraft(ItemStack stack, ServerPlayer player) {
        Draft draft = draft(stack);
        if (draft.mainArea().complete().isEmpty()) {
            player.displayClientMessage(text("arena_editor.message.main_area_missing").copy().withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        try {
            SaveTargets targets = outputPaths(player, draft);
            // Parent folders are created for both targets, since arena configs and arena spaces
            // live in separate directories.
            Files.createDirectories(targets.arenaConfig().getParent());
            Files.createDirectories(targets.arenaSpace().getParent());
            // The space file is written before the arena config that names it through spaceId, so
            // an IO failure between the two leaves at most a new space file without its arena
            // file.
            Files.writeString(targets.arenaSpace(), GSON.toJson(toSpaceJson(draft)), StandardCharsets.UTF_8);
            Files.writeString(targets.arenaConfig(), GSON.toJson(toArenaJson(draft)), StandardCharsets.UTF_8);
            player.displayClientMessage(text("arena_editor.message.saved", targets.arenaConfig().toString()).copy().withStyle(ChatFormatting.GREEN), true);
        } catch (IOException | RuntimeException exception) {
            player.displayClientMessage(Component.literal("Arena config save failed: " + exception.getMessage()).withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Loads an arena config and the space file it points to into the stack; the name passes
     * through configIdFromName, so "duel" and "duel.json" open the same file and both give the
     * arena id "duel".
     */
    public static void importDraft(ItemStack stack, ServerPlayer player, String configName) {
        try {
            Path file = arenaConfigPath(player, configName);
            if (!Files.isRegularFile(file)) {
                player.displayClientMessage(text("arena_editor.message.import_missing", file.toString()).copy().withStyle(ChatFormatting.YELLOW), true);
                return;
            }
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) throw new IllegalArgumentException("root must be a JSON object");
            // The editing target is cleared, so clicks after an import change nothing until a
            // target is chosen again.
            Draft imported = fromJson(player, configIdFromName(configName), parsed.getAsJsonObject()).withEditingTarget("");
            // Going through writeDraft gives imported ids, tags and positions the same sanitizing
            // as edits.
            writeDraft(stack, imported.toTag());
            player.getInventory().setChanged();
            player.displayClientMessage(text("arena_editor.message.imported", file.toString()).copy().withStyle(ChatFormatting.GREEN), true);
        } catch (IOException | RuntimeException exception) {
            player.displayClientMessage(Component.literal("Arena config import failed: " + exception.getMessage()).withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Stores which area later clicks edit: MAIN_TARGET for the main area, an area id for a named
     * area, blank for none; the value is trimmed but not checked against the areas list.
     */
    public static void setEditingTarget(ItemStack stack, String target) {
        Draft draft = draft(stack).withEditingTarget(target);
        writeDraft(stack, draft.toTag());
    }

    /**
     * With a blank target the player is told to pick one and nothing is stored. Otherwise the
     * corner goes to the main area or, through mapArea, to every named area with that id; when no
     * id matches, mapArea returns the areas as they were.
     */
    private static void setSelectionPoint(ItemStack stack, ServerPlayer player, BlockPos pos, SelectionPoint point) {
        Draft draft = draft(stack);
        String target = draft.editingTarget();
        if (target.isBlank()) {
            player.displayClientMessage(text("arena_editor.message.no_edit_target").copy().withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        if (MAIN_TARGET.equals(target)) {
            draft = draft.withMainArea(draft.mainArea().withPoint(point, pos));
        } else {
            draft = draft.mapArea(target, area -> area.withPoint(point, pos));
        }
        writeDraft(stack, draft.toTag());
        player.getInventory().setChanged();
        player.displayClientMessage(text("arena_editor.message.point_set", point.name(), target, pos.toShortString()).copy().withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Fills the level id from the player's current dimension, such as minecraft:overworld, only
     * when the stored value is blank; a stack with no draft already gets minecraft:overworld from
     * Draft.defaults().
     */
    private static void ensureLevelId(ItemStack stack, ServerPlayer player) {
        Draft draft = draft(stack);
        if (!draft.levelId().isBlank()) return;
        writeDraft(stack, draft.withLevelId(player.level().dimension().location().toString()).toTag());
    }

    /**
     * Resolves both export files; either lookup throws IllegalArgumentException for an id whose
     * path leaves its directory.
     */
    private static SaveTargets outputPaths(ServerPlayer player, Draft draft) {
        return new SaveTargets(
            arenaConfigPath(player, draft.arenaId()),
            arenaSpacePath(player, draft.spaceId())
        );
    }

    /**
     * Builds the sanitized id plus .json inside the arena config directory. Normalizing and then
     * checking the prefix rejects any result outside that directory; sanitizing already replaces
     * slashes, so "../x" becomes ".._x.json" inside the folder.
     */
    private static Path arenaConfigPath(ServerPlayer player, String arenaId) {
        ArcadeConfigPaths paths = new ArcadeConfigPaths(player.getServer().getWorldPath(LevelResource.ROOT));
        String clean = configIdFromName(arenaId);
        Path target = paths.arenaConfigs().resolve(clean + ".json").normalize();
        if (!target.startsWith(paths.arenaConfigs())) {
            throw new IllegalArgumentException("invalid arena id path: " + arenaId);
        }
        return target;
    }

    /**
     * Same rule as arenaConfigPath, but inside the arena space directory; import also uses it to
     * follow an arena config's spaceId.
     */
    private static Path arenaSpacePath(ServerPlayer player, String spaceId) {
        ArcadeConfigPaths paths = new ArcadeConfigPaths(player.getServer().getWorldPath(LevelResource.ROOT));
        String clean = configIdFromName(spaceId);
        Path target = paths.arenaSpaces().resolve(clean + ".json").normalize();
        if (!target.startsWith(paths.arenaSpaces())) {
            throw new IllegalArgumentException("invalid arena space id path: " + spaceId);
        }
        return target;
    }

    /**
     * Sanitizes a file name and drops one trailing .json, so "Main.json" gives "Main"; a blank
     * name, or a reserved device name such as "nul.json", falls back to "arena".
     */
    private static String configIdFromName(String name) {
        String clean = sanitizeId(name, "arena");
        return clean.endsWith(".json") ? clean.substring(0, clean.length() - ".json".length()) : clean;
    }

    /**
     * displayName falls back to the arena id when blank, tags holds the single value test:arena,
     * and areas holds only areas with both corners set, each as id, tags and sorted box;
     * incomplete areas are skipped. The main area goes to the space file instead.
     */
    private static JsonObject toArenaJson(Draft draft) {
        JsonObject root = new JsonObject();
        root.addProperty("displayName", draft.displayName().isBlank() ? draft.arenaId() : draft.displayName());
        root.addProperty("spaceId", draft.spaceId());
        JsonArray tags = new JsonArray();
        tags.add("test:arena");
        root.add("tags", tags);
        JsonArray areas = new JsonArray();
        for (AreaDraft area : draft.areas()) {
            Optional<Box> box = area.complete();
            if (box.isEmpty()) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("areaId", area.areaId());
            JsonArray areaTags = new JsonArray();
            area.tags().forEach(areaTags::add);
            entry.add("tags", areaTags);
            entry.add("area", box(box.get()));
            areas.add(entry);
        }
        root.add("areas", areas);
        return root;
    }

    /**
     * The space file holds the level id and the main box; orElseThrow relies on saveDraft having
     * checked first that the main area is complete.
     */
    private static JsonObject toSpaceJson(Draft draft) {
        JsonObject root = new JsonObject();
        root.addProperty("levelId", draft.levelId());
        root.add("mainArea", box(draft.mainArea().complete().orElseThrow()));
        return root;
    }

    /**
     * The arena config must declare a spaceId that resolves to an existing space file. The level
     * id comes from levelId, then level, then minecraft:overworld, and the space's mainArea object
     * is required. Area entries are optional; each id comes from areaId, then id, and an empty id
     * becomes area through AreaDraft. The display name defaults to the config id, and no editing
     * target is set.
     */
    private static Draft fromJson(ServerPlayer player, String configId, JsonObject root) throws IOException {
        String spaceId = string(root, "spaceId", "");
        if (spaceId.isBlank()) {
            throw new IllegalArgumentException("arena config must declare spaceId");
        }
        Path spaceFile = arenaSpacePath(player, spaceId);
        if (!Files.isRegularFile(spaceFile)) {
            throw new IllegalArgumentException("arena space config is missing " + spaceFile);
        }
        JsonElement parsedSpace = JsonParser.parseString(Files.readString(spaceFile, StandardCharsets.UTF_8));
        if (!parsedSpace.isJsonObject()) {
            throw new IllegalArgumentException("arena space root must be a JSON object");
        }
        JsonObject space = parsedSpace.getAsJsonObject();
        String levelId = string(space, "levelId", string(space, "level", "minecraft:overworld"));
        // The main area is built with no tags; readAreaDraft reads only the shape fields.
        AreaDraft mainArea = readAreaDraft(MAIN_TARGET, Set.of(), requiredObject(space, "mainArea"));
        ArrayList<AreaDraft> areas = new ArrayList<>();
        JsonArray areaArray = array(root, "areas");
        for (JsonElement element : areaArray) {
            JsonObject area = asObject(element, "area entry");
            String areaId = string(area, "areaId", string(area, "id", ""));
            areas.add(readAreaDraft(areaId, tags(array(area, "tags")), requiredObject(area, "area")));
        }
        return new Draft(
            configId,
            spaceId,
            string(root, "displayName", configId),
            levelId,
            mainArea,
            areas,
            ""
        );
    }

    /**
     * Only boxes are accepted, and type defaults to box. The file's min and max become corners A
     * and B, so complete() rebuilds the same box, sorting each axis if a file lists a larger min;
     * a missing min or max reads as an empty array and fails the three-number check.
     */
    private static AreaDraft readAreaDraft(String areaId, Set<String> tags, JsonObject area) {
        String type = string(area, "type", "box");
        if (!"box".equals(type)) {
            throw new IllegalArgumentException("unsupported arena area type: " + type);
        }
        BlockPos min = vector(array(area, "min"), "min");
        BlockPos max = vector(array(area, "max"), "max");
        return new AreaDraft(areaId, tags, Optional.of(min), Optional.of(max));
    }

    private static JsonObject box(Box box) {
        JsonObject object = new JsonObject();
        object.addProperty("type", "box");
        object.add("min", vector(box.min()));
        object.add("max", vector(box.max()));
        return object;
    }

    private static JsonArray vector(BlockPos pos) {
        JsonArray array = new JsonArray();
        array.add(pos.getX());
        array.add(pos.getY());
        array.add(pos.getZ());
        return array;
    }

    /**
     * Coordinates are read as doubles and rounded half up, so [1.5, -0.5, 2.4] gives (2, 0, 2);
     * arrays that are not exactly three long throw, as do entries Gson cannot read as numbers.
     */
    private static BlockPos vector(JsonArray array, String label) {
        if (array.size() != 3) {
            throw new IllegalArgumentException(label + " must have exactly 3 numbers");
        }
        return new BlockPos((int) Math.round(array.get(0).getAsDouble()), (int) Math.round(array.get(1).getAsDouble()), (int) Math.round(array.get(2).getAsDouble()));
    }

    /**
     * Throws when the key is absent or holds anything other than an object, including JSON null.
     */
    private static JsonObject requiredObject(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonObject()) {
            throw new IllegalArgumentException("missing object field: " + key);
        }
        return root.getAsJsonObject(key);
    }

    private static JsonObject asObject(JsonElement element, String label) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(label + " must be an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Absent or non-array values read as an empty array, which makes areas and tags optional and
     * leaves the length check in vector to report a missing min or max.
     */
    private static JsonArray array(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonArray()) return new JsonArray();
        return root.getAsJsonArray(key);
    }

    /**
     * Only an absent key or a JSON null gives the fallback; other values go through getAsString,
     * so a number such as 5 comes back as "5".
     */
    private static String string(JsonObject root, String key, String fallback) {
        if (!root.has(key) || root.get(key).isJsonNull()) return fallback;
        return root.get(key).getAsString();
    }

    /**
     * Each entry is sanitized and blanks are dropped, so " Team:Red " becomes team:red while "red"
     * and "team: red" are dropped; duplicates collapse, and Set.copyOf returns an unmodifiable set
     * whose iteration order is unspecified.
     */
    private static Set<String> tags(JsonArray array) {
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        for (JsonElement element : array) {
            String tag = sanitizeTag(element.getAsString());
            if (!tag.isBlank()) tags.add(tag);
        }
        return Set.copyOf(tags);
    }

    /**
     * copyTag returns a copy, so changes to the returned compound reach the stack only when
     * writeDraft stores them; a missing or non-compound entry gives an empty compound.
     */
    private static CompoundTag root(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(ROOT_KEY, Tag.TAG_COMPOUND) ? tag.getCompound(ROOT_KEY) : new CompoundTag();
    }

    private static Component text(String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }

    /**
     * A tag is kept only when, after trimming and lowercasing, it contains a colon and no space;
     * null and any other input become blank.
     */
    public static String sanitizeTag(String value) {
        String tag = Objects.toString(value, "").trim().toLowerCase(Locale.ROOT);
        return tag.contains(":") && !tag.contains(" ") ? tag : "";
    }

    public enum SelectionPoint { A, B }

    /**
     * Ids that name files go through the file-name rules in sanitizeFileId.
     */
    public static String sanitizeId(String value, String fallback) {
        return sanitizeFileId(value, fallback);
    }

    /**
     * Area ids only lose slashes, backslashes and control characters, each replaced by an
     * underscore, so a/b becomes a_b while colons and spaces stay; a blank result becomes the
     * fallback.
     */
    public static String sanitizeAreaId(String value, String fallback) {
        String raw = Objects.toString(value, "").trim()
            .replaceAll("[/\\\\\\p{Cntrl}]", "_");
        return raw.isBlank() ? fallback : raw;
    }

    /**
     * Characters not allowed in Windows file names become underscores, then trailing dots and
     * spaces are stripped: " my arena:v2.. " trims to "my arena:v2..", becomes "my arena_v2.." and
     * ends as "my arena_v2". Reserved device names are cleared, and a blank result becomes the
     * fallback.
     */
    private static String sanitizeFileId(String value, String fallback) {
        String raw = Objects.toString(value, "").trim()
            .replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_")
            .replaceAll("[. ]+$", "");
        if (raw.equals(".") || raw.equals("..") || isWindowsReservedName(raw)) raw = "";
        return raw.isBlank() ? fallback : raw;
    }

    /**
     * Compares the part before the first dot without regard to case, so com1.json and Lpt9 match
     * while COM0 and CONSOLE do not.
     */
    private static boolean isWindowsReservedName(String value) {
        String upper = value;
        int dot = upper.indexOf('.');
        if (dot >= 0) upper = upper.substring(0, dot);
        upper = upper.toUpperCase(Locale.ROOT);
        return upper.equals("CON")
            || upper.equals("PRN")
            || upper.equals("AUX")
            || upper.equals("NUL")
            || upper.matches("COM[1-9]")
            || upper.matches("LPT[1-9]");
    }

    /**
     * Same filter as tags(JsonArray) for sets already in memory; null or empty input gives an
     * empty set.
     */
    private static Set<String> sanitizeTags(Set<String> values) {
        if (values == null || values.isEmpty()) return Set.of();
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        values.forEach(value -> {
            String tag = sanitizeTag(value);
            if (!tag.isBlank()) tags.add(tag);
        });
        return Set.copyOf(tags);
    }

    /**
     * Immutable snapshot of the editor state; every with method goes back through the compact
     * constructor, so its sanitizing applies to each edit.
     */
    public record Draft(
        String arenaId,
        String spaceId,
        String displayName,
        String levelId,
        AreaDraft mainArea,
        List<AreaDraft> areas,
        String editingTarget
    ) {
        /**
         * Assignments run in order, so spaceId falls back to the already sanitized arenaId: an
         * empty arenaId with a null spaceId ends as arena for both. The main area is renamed to
         * main, areas becomes an unmodifiable copy, and text fields are trimmed, with null
         * becoming empty.
         */
        public Draft {
            arenaId = sanitizeId(arenaId, "arena");
            spaceId = sanitizeId(spaceId, arenaId);
            displayName = Objects.toString(displayName, "").trim();
            levelId = Objects.toString(levelId, "").trim();
            mainArea = mainArea == null ? AreaDraft.main() : mainArea.withAreaId(MAIN_TARGET);
            areas = areas == null ? List.of() : List.copyOf(areas);
            editingTarget = Objects.toString(editingTarget, "").trim();
        }

        public static Draft defaults() {
            return new Draft("arena", "arena", "Arena", "minecraft:overworld", AreaDraft.main(), List.of(), "");
        }

        public Draft withArenaId(String arenaId) {
            return new Draft(arenaId, spaceId, displayName, levelId, mainArea, areas, editingTarget);
        }

        public Draft withSpaceId(String spaceId) {
            return new Draft(arenaId, spaceId, displayName, levelId, mainArea, areas, editingTarget);
        }

        public Draft withDisplayName(String displayName) {
            return new Draft(arenaId, spaceId, displayName, levelId, mainArea, areas, editingTarget);
        }

        public Draft withLevelId(String levelId) {
            return new Draft(arenaId, spaceId, displayName, levelId, mainArea, areas, editingTarget);
        }

        public Draft withMainArea(AreaDraft mainArea) {
            return new Draft(arenaId, spaceId, displayName, levelId, mainArea, areas, editingTarget);
        }

        public Draft withAreas(List<AreaDraft> areas) {
            return new Draft(arenaId, spaceId, displayName, levelId, mainArea, areas, editingTarget);
        }

        public Draft withEditingTarget(String editingTarget) {
            return new Draft(arenaId, spaceId, displayName, levelId, mainArea, areas, editingTarget);
        }

        /**
         * Applies the mapper to every area whose id equals areaId, so duplicate ids all change;
         * the other entries keep their places in the list.
         */
        public Draft mapArea(String areaId, Function<AreaDraft, AreaDraft> mapper) {
            ArrayList<AreaDraft> mapped = new ArrayList<>();
            for (AreaDraft area : areas) {
                mapped.add(area.areaId().equals(areaId) ? mapper.apply(area) : area);
            }
            return withAreas(mapped);
        }

        /**
         * Writes every field, including the editing target, so the current target stays with the
         * stack between clicks.
         */
        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString(ARENA_ID_KEY, arenaId);
            tag.putString(SPACE_ID_KEY, spaceId);
            tag.putString(DISPLAY_NAME_KEY, displayName);
            tag.putString(LEVEL_ID_KEY, levelId);
            tag.putString(EDITING_TARGET_KEY, editingTarget);
            tag.put(MAIN_AREA_KEY, mainArea.toTag());
            ListTag list = new ListTag();
            areas.forEach(area -> list.add(area.toTag()));
            tag.put(AREAS_KEY, list);
            return tag;
        }

        /**
         * A null or empty compound gives defaults; otherwise missing strings read as empty and are
         * fixed by the constructor, a missing SpaceId falls back to ArenaId, and a missing main
         * area becomes an empty one named main. A missing LevelId stays blank until ensureLevelId
         * fills it when the UI is opened.
         */
        public static Draft fromTag(CompoundTag tag) {
            if (tag == null || tag.isEmpty()) return defaults();
            ArrayList<AreaDraft> areas = new ArrayList<>();
            if (tag.contains(AREAS_KEY, Tag.TAG_LIST)) {
                ListTag list = tag.getList(AREAS_KEY, Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) areas.add(AreaDraft.fromTag(list.getCompound(i)));
            }
            AreaDraft main = tag.contains(MAIN_AREA_KEY, Tag.TAG_COMPOUND) ? AreaDraft.fromTag(tag.getCompound(MAIN_AREA_KEY)).withAreaId(MAIN_TARGET) : AreaDraft.main();
            return new Draft(
                tag.getString(ARENA_ID_KEY),
                tag.contains(SPACE_ID_KEY, Tag.TAG_STRING) ? tag.getString(SPACE_ID_KEY) : tag.getString(ARENA_ID_KEY),
                tag.getString(DISPLAY_NAME_KEY),
                tag.getString(LEVEL_ID_KEY),
                main,
                areas,
                tag.getString(EDITING_TARGET_KEY)
            );
        }
    }

    /**
     * A box being edited: posA and posB are optional corners set by clicks, and a box exists only
     * when both are present.
     */
    public record AreaDraft(String areaId, Set<String> tags, Optional<BlockPos> posA, Optional<BlockPos> posB) {
        /**
         * Ids and tags are sanitized, with blank ids becoming area, and corners are stored as
         * immutable positions so a mutable position passed in cannot change the draft later.
         */
        public AreaDraft {
            areaId = sanitizeAreaId(areaId, "area");
            tags = sanitizeTags(tags);
            posA = posA == null ? Optional.empty() : posA.map(BlockPos::immutable);
            posB = posB == null ? Optional.empty() : posB.map(BlockPos::immutable);
        }

        static AreaDraft main() { return new AreaDraft(MAIN_TARGET, Set.of(), Optional.empty(), Optional.empty()); }

        AreaDraft withAreaId(String areaId) { return new AreaDraft(areaId, tags, posA, posB); }

        AreaDraft withTags(Set<String> tags) { return new AreaDraft(areaId, tags, posA, posB); }

        /**
         * Returns a copy with corner A or B replaced and the other corner kept.
         */
        AreaDraft withPoint(SelectionPoint point, BlockPos pos) {
            return point == SelectionPoint.A
                ? new AreaDraft(areaId, tags, Optional.of(pos.immutable()), posB)
                : new AreaDraft(areaId, tags, posA, Optional.of(pos.immutable()));
        }

        /**
         * Sorts each axis so the corners may be picked in any order: A (10, 64, -5) and B (2, 70,
         * 3) give min (2, 64, -5) and max (10, 70, 3).
         */
        Optional<Box> complete() {
            if (posA.isEmpty() || posB.isEmpty()) return Optional.empty();
            BlockPos a = posA.get();
            BlockPos b = posB.get();
            return Optional.of(new Box(
                new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ())),
                new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()))
            ));
        }

        /**
         * Each corner is packed into one long with BlockPos.asLong and omitted when unset, which
         * fromTag reads back as an empty Optional.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString(AREA_ID_KEY, areaId);
            ListTag list = new ListTag();
            tags.forEach(value -> list.add(StringTag.valueOf(value)));
            tag.put(TAGS_KEY, list);
            posA.ifPresent(pos -> tag.putLong(POS_A_KEY, pos.asLong()));
            posB.ifPresent(pos -> tag.putLong(POS_B_KEY, pos.asLong()));
            return tag;
        }

        /**
         * Stored tag strings pass through the constructor's sanitizing again, so invalid entries
         * are dropped on read.
         */
        static AreaDraft fromTag(CompoundTag tag) {
            LinkedHashSet<String> tags = new LinkedHashSet<>();
            if (tag.contains(TAGS_KEY, Tag.TAG_LIST)) {
                ListTag list = tag.getList(TAGS_KEY, Tag.TAG_STRING);
                for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
            }
            return new AreaDraft(
                tag.getString(AREA_ID_KEY),
                tags,
                tag.contains(POS_A_KEY, Tag.TAG_LONG) ? Optional.of(BlockPos.of(tag.getLong(POS_A_KEY))) : Optional.empty(),
                tag.contains(POS_B_KEY, Tag.TAG_LONG) ? Optional.of(BlockPos.of(tag.getLong(POS_B_KEY))) : Optional.empty()
            );
        }
    }

    /**
     * When built by complete(), min is at or below max on each axis; null corners become the
     * origin.
     */
    public record Box(BlockPos min, BlockPos max) {
        public Box {
            min = min == null ? BlockPos.ZERO : min.immutable();
            max = max == null ? BlockPos.ZERO : max.immutable();
        }
    }

    /**
     * Both output paths of one save; construction fails if either is null.
     */
    private record SaveTargets(Path arenaConfig, Path arenaSpace) {
        private SaveTargets {
            Objects.requireNonNull(arenaConfig, "arenaConfig");
            Objects.requireNonNull(arenaSpace, "arenaSpace");
        }
    }
}
