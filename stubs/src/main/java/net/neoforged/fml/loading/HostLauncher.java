// Stand-in for the host program's start (the mod loader and the integrated server of a single-player client): builds each mod's event bus and container, constructs the @Mod classes, posts the lifecycle events, and runs one server with one world and one player.
package net.neoforged.fml.loading;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.cainiao1053.cbcmoreshells.CBCMoreShells;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.Create;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import foundry.veil.api.client.render.MatrixStack;
import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.event.VeilRenderLevelStageEvent;
import foundry.veil.platform.VeilEventPlatform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import journeymap.client.JourneymapMod;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

import rbasamoyai.createbigcannons.CreateBigCannons;

/**
 * {@code HostLauncher.start(gameDir, ModA.class, ModB.class)} loads the mods in that order (the
 * classes of one mod id share its bus and container) as a physical client, then starts the
 * integrated server. {@link #command}, {@link #tick}, the player's inputs and {@link #stop} drive
 * it afterwards.
 */
public final class HostLauncher {
    /** Stand-in mods that register content or listeners of their own; the host loads them before the mods it is given. */
    private static final List<Class<?>> STAND_IN_MOD_CLASSES = List.of(Create.class, Synaxis.class, CreateBigCannons.class, CBCMoreShells.class,
            JourneymapMod.class);
    /** The mods whose stand-ins are on the class path, reported as loaded beside the ones started here. */
    private static final List<String> STAND_IN_MODS = List.of("minecraft", "neoforge", "sable", "synaxis", "shaolib",
            "shaolib_munitions", "create", "createbigcannons", "cbcmoreshells", "veil", "lowdraglib2", "journeymap");

    private final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final List<Path> packRoots = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final MinecraftServer server;
    private final ConfigTracker serverConfigs;
    private final ServerPlayer player;
    private final List<KeyMapping> pressedKeys = new ArrayList<>();
    /** Orders the inputs written to physics-safe plant ports, as a circuit's writes are ordered. */
    private long plantInputSequence;

    private HostLauncher(Path gameDirectory, Class<?>... modClasses) {
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            Files.createDirectories(gameDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FMLPaths.setGameDir(gameDirectory);
        STAND_IN_MODS.forEach(modId -> ModList.get().setLoaded(modId, true));
        Bootstrap.bootStrap();
        List<Class<?>> loaded = new ArrayList<>(STAND_IN_MOD_CLASSES);
        loaded.addAll(Arrays.asList(modClasses));
        for (Class<?> modClass : loaded) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod.dist().length > 0 && !Arrays.asList(mod.dist()).contains(FMLEnvironment.dist)) {
                continue;
            }
            String modId = mod.value();
            IEventBus bus = modBuses.computeIfAbsent(modId, id -> BusBuilder.builder().build());
            ModContainer container = containers.computeIfAbsent(modId, ModContainer::new);
            if (ModList.get().getModFileById(modId) == null) {
                Path root = codeRoot(modClass);
                packRoots.add(root);
                ModList.get().setModFileRoot(modId, root);
            }
            ModList.get().setLoaded(modId, true);
            construct(modClass, bus, container);
        }
        for (ResourceLocation registry : List.copyOf(BuiltInRegistries.REGISTRY.keySet())) {
            postToMods(new RegisterEvent(BuiltInRegistries.REGISTRY.get(registry)));
        }
        postToMods(new RegisterPayloadHandlersEvent());
        postToMods(new RegisterKeyMappingsEvent());
        postToMods(new RegisterCapabilitiesEvent());
        postToMods(new EntityRenderersEvent.RegisterRenderers());
        for (ResourceLocation tab : List.copyOf(BuiltInRegistries.CREATIVE_MODE_TAB.keySet())) {
            postToMods(new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab)));
        }
        runSetup(new FMLCommonSetupEvent());
        runSetup(new FMLClientSetupEvent());
        Minecraft.getInstance().setResourceManager(ResourceManager.ofRoots(List.copyOf(packRoots), "assets"));
        try {
            VeilRenderSystem.renderer().getResourceManager().watch(packRoots);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        server = new MinecraftServer(gameDirectory);
        ServerLifecycleHooks.setCurrentServer(server);
        // Server configs are the world's: its serverconfig folder, loaded as the server starts.
        serverConfigs = new ConfigTracker(server.getWorldPath(LevelResource.ROOT).resolve("serverconfig"));
        containers.forEach((modId, container) -> {
            for (ModConfig config : container.getConfigs()) {
                serverConfigs.load(config);
                modBuses.get(modId).post(new ModConfigEvent.Loading(config));
            }
        });
        packRoots.add(gameDirectory);
        reload();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        player = server.addPlayer("Player");
        joinClient();
    }

    public static HostLauncher start(Path gameDirectory, Class<?>... modClasses) {
        return new HostLauncher(gameDirectory, modClasses);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /**
     * Binds the block tags, then runs the data reload listeners, over the mods' own resources, the
     * game directory and the world's data packs (each folder in <world>/datapacks holding a
     * pack.mcmeta), in that order.
     */
    public void reload() {
        List<Path> roots = new ArrayList<>(packRoots);
        try (Stream<Path> packs = Files.list(server.getWorldPath(LevelResource.ROOT).resolve("datapacks"))) {
            packs.filter(pack -> Files.isRegularFile(pack.resolve("pack.mcmeta"))).sorted().forEach(roots::add);
        } catch (NoSuchFileException noDataPacks) {
            // A world without a datapacks folder has no packs of its own.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TagLoader.loadTags(BuiltInRegistries.BLOCK, roots);
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        ResourceManager manager = ResourceManager.ofRoots(roots);
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reload(manager);
        }
    }

    /** A chat line starting with '/': the client's own commands first, as the client does, else the server's. */
    public void command(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        LocalPlayer local = Minecraft.getInstance().player;
        CommandSourceStack clientSource = new CommandSourceStack(null, null, local.position(), local, 0, local.getName().getString());
        try {
            clientCommands.execute(command, clientSource);
            return;
        } catch (CommandSyntaxException notClientCommand) {
            // Not a complete client command: the server runs it.
        }
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /**
     * Runs ticks: the server with its physics (after reloading any server config whose file
     * changed), then the client (its open screen, the settings screen when it has none, and its
     * level), each followed by its Post event, then the client draws a frame.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            for (ModConfig config : serverConfigs.reloadChanged()) {
                modBuses.get(config.getModId()).post(new ModConfigEvent.Reloading(config));
            }
            // What the player's actions changed since the last tick (a seat taken) reaches the
            // client before the packets this tick sends, as the server's updates do.
            syncClientPlayer();
            server.tickServer();
            for (ServerLevel level : server.getAllLevels()) {
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                if (container != null) {
                    container.tick();
                }
            }
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            syncClientPlayer();
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen != null) {
                minecraft.screen.tick();
            } else {
                OnPhysicsBodyBlockEntity.openScreen(player).ifPresent(ModularUI::tick);
            }
            if (minecraft.level != null) {
                minecraft.level.tickEntities();
            }
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            // A key pressed once is let go after the client tick that saw it.
            pressedKeys.forEach(key -> key.setDown(false));
            pressedKeys.clear();
            renderFrame();
        }
    }

    /**
     * One frame, as the game renderer draws it: the level's render stages (Veil's and NeoForge's)
     * from the player's eyes, then the HUD between RenderGuiEvent Pre and Post; into buffers that
     * draw nothing. No frame without a world.
     */
    private void renderFrame() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        VeilRenderSystem.renderer().getResourceManager().reloadChanged();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(minecraft.gameRenderer.getFov(camera, 0.0F, true)),
                (float) width / height, 0.05F, 1024.0F);
        Frustum frustum = new Frustum(view, projection);
        frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        LevelRenderer levelRenderer = new LevelRenderer();
        MatrixStack matrixStack = new MatrixStack() {
        };
        int renderTick = (int) minecraft.level.getGameTime();
        VeilEventPlatform.INSTANCE.fireRenderLevelStage(VeilRenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, levelRenderer,
                buffers, matrixStack, view, projection, renderTick, DeltaTracker.ZERO, camera, frustum);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(),
                camera, DeltaTracker.ZERO));
        VeilEventPlatform.INSTANCE.fireRenderLevelStage(VeilRenderLevelStageEvent.Stage.AFTER_LEVEL, levelRenderer,
                buffers, matrixStack, view, projection, renderTick, DeltaTracker.ZERO, camera, frustum);
        GuiGraphics graphics = new GuiGraphics(width, height);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, DeltaTracker.ZERO));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
    }

    /** The player, if still logged in, leaves and the server stops. */
    public void stop() {
        if (server.getPlayerList().getPlayers().contains(player)) {
            logout();
        }
        server.saveAllChunks(true);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** The player leaves the world; the server runs on. */
    public void logout() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
    }

    /** The player who left comes back, where they left. */
    public void login() {
        player.unsetRemoved();
        server.getPlayerList().placeNewPlayer(player);
        joinClient();
    }

    /** The client's level and player for the joined player, then PlayerLoggedInEvent and the client's LoggingIn. */
    private void joinClient() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(player.serverLevel());
        minecraft.player = new LocalPlayer(minecraft.level, player.getName().getString(), player.getUUID());
        minecraft.getConnection().addPlayer(new GameProfile(player.getUUID(), player.getName().getString()));
        syncClientPlayer();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /**
     * The client's copy of the player stands, looks, rides (the client level's copy of the
     * server's vehicle) and is equipped as the server's is.
     */
    public void syncClientPlayer() {
        LocalPlayer local = Minecraft.getInstance().player;
        if (local != null) {
            local.setPos(player.position());
            local.setYRot(player.getYRot());
            local.setXRot(player.getXRot());
            local.setShiftKeyDown(player.isShiftKeyDown());
            Entity vehicle = player.getVehicle() == null ? null : local.level().getEntity(player.getVehicle().getId());
            if (vehicle == null) {
                local.stopRiding();
            } else {
                local.startRiding(vehicle);
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                local.setItemSlot(slot, player.getItemBySlot(slot).copy());
            }
        }
    }

    // ---- the player's inputs, carried out as the client and the integrated server do

    public void sneak(boolean down) {
        player.setShiftKeyDown(down);
        syncClientPlayer();
    }

    /**
     * The player walks by that much, in steps of at most a block, as walking moves a little each
     * tick, each through Entity.move, so a block on the way stops them. A seated player doesn't
     * walk; sneaking gets them off first. Where the player then stands.
     */
    public Vec3 walk(double dx, double dy, double dz) {
        if (!player.isPassenger()) {
            Vec3 delta = new Vec3(dx, dy, dz);
            int steps = (int) Math.ceil(delta.length());
            for (int i = 0; i < steps; i++) {
                player.move(MoverType.SELF, delta.scale(1.0D / steps));
            }
            syncClientPlayer();
        }
        return player.position();
    }

    /** Use held down: the held item is used, kept in use for the ticks, then let go. */
    public InteractionResult hold(int ticks) {
        InteractionResult result = player.useItem();
        tick(ticks);
        player.releaseUsingItem();
        return result;
    }

    /** The mouse wheel turned by deltaY notches (up is positive). */
    public void scroll(double deltaY) {
        Minecraft.getInstance().mouseHandler.onScroll(deltaY);
    }

    /** The mouse moved by dx, dy pixels: the client turns its player, and its move packet turns the server's. */
    public void mouse(double dx, double dy) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.mouseHandler.onMove(dx, dy);
        minecraft.mouseHandler.turnPlayer();
        if (minecraft.player != null) {
            player.setYRot(minecraft.player.getYRot());
            player.setXRot(minecraft.player.getXRot());
        }
    }

    /**
     * Presses the key mapping of that name once, as the keyboard handler does: an open screen
     * gets the key first; unless it takes it, the mapping counts a click and stays down for the
     * next client tick.
     */
    public void pressKey(String name) {
        KeyMapping mapping = Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .filter(candidate -> candidate.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key mapping " + name));
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && screen.keyPressed(mapping.getKey().getValue(), 0, 0)) {
            return;
        }
        mapping.setDown(true);
        pressedKeys.add(mapping);
    }

    /** Clicks the n-th (from 1) item slot of the open screen holding the held stack: as much of it as the slot takes goes in. */
    public ItemStack putInSlot(int n) {
        ItemHandlerSlot slot = openUI().shownElements().stream()
                .flatMap(element -> element instanceof ItemSlot itemSlot && itemSlot.slot != null ? Stream.of(itemSlot.slot) : Stream.empty())
                .skip(n - 1).findFirst().orElseThrow(() -> new IllegalArgumentException("the screen has no item slot " + n));
        ItemStack held = player.getMainHandItem();
        if (!held.isEmpty() && slot.canPlace.test(held)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, slot.handler.insertItem(slot.index, held, false));
            syncClientPlayer();
        }
        return slot.handler.getStackInSlot(slot.index);
    }

    /** Clicks the open screen's button showing that text, or else containing it (a press and release at its centre). */
    public void press(String text) {
        if (Minecraft.getInstance().screen instanceof Screen screen && !(screen instanceof ModularUIScreen)) {
            shownBy(screen.children().stream(), button -> button.getMessage(), text).onPress();
            return;
        }
        ModularUI ui = openUI();
        Button button = shownBy(ui.shownElements().stream()
                .flatMap(element -> element instanceof Button shown ? Stream.of(shown) : Stream.empty()), Label::getText, text);
        click(ui, button.getPositionX() + button.getSizeWidth() / 2, button.getPositionY() + button.getSizeHeight() / 2);
    }

    /** A left click (press and release) at that point of the open screen, such as a spot on a map. */
    public void click(float x, float y) {
        click(openUI(), x, y);
    }

    private static void click(ModularUI ui, float x, float y) {
        ui.mouseEvent("mouseDown", x, y, 0, 0);
        ui.mouseEvent("mouseUp", x, y, 0, 0);
    }

    /** The first button whose text is that text, else the first whose text contains it (ignoring case). */
    private static <B> B shownBy(Stream<B> buttons, Function<B, Component> shown, String text) {
        List<B> all = buttons.toList();
        String wanted = text.toLowerCase(Locale.ROOT);
        return all.stream().filter(button -> shown.apply(button).getString().equalsIgnoreCase(text)).findFirst()
                .or(() -> all.stream().filter(button -> shown.apply(button).getString().toLowerCase(Locale.ROOT).contains(wanted)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("no button shows " + text));
    }

    /**
     * A field line as the player types it, "label value": the label is the longest shown label the
     * line starts with (a label may hold spaces), and the rest of the line is the value.
     */
    public void enter(String line) {
        String label = openUI().shownElements().stream().map(HostLauncher::labelText)
                .filter(text -> text != null && line.regionMatches(true, 0, text + " ", 0, text.length() + 1))
                .max(Comparator.comparingInt(String::length))
                .orElseThrow(() -> new IllegalArgumentException("no label starts " + line));
        enter(label, line.substring(label.length()).strip());
    }

    /**
     * Enters the value into the open screen's text field, text area or selector that follows the
     * label showing that text; a selector takes the entry that shows the value.
     */
    public void enter(String label, String value) {
        String lastLabel = null;
        for (UIElement element : openUI().shownElements()) {
            if (label.equalsIgnoreCase(lastLabel) && element instanceof TextField field) {
                field.setText(value);
                return;
            }
            if (label.equalsIgnoreCase(lastLabel) && element instanceof TextArea area) {
                area.setValue(new String[] {value}, true);
                return;
            }
            if (label.equalsIgnoreCase(lastLabel) && element instanceof Selector<?> selector) {
                select(selector, value);
                return;
            }
            String text = labelText(element);
            if (text != null) {
                lastLabel = text;
            }
        }
        throw new IllegalArgumentException("no field follows " + label);
    }

    /** The text of a label the player reads as one: not a button's, nor a selector entry's; else null. */
    private static @Nullable String labelText(UIElement element) {
        return element instanceof Label shown && !(element instanceof Button)
                && !(element.getParent() != null && element.getParent().getParent() instanceof Selector<?>)
                ? shown.getText().getString() : null;
    }

    private static <T> void select(Selector<T> selector, String value) {
        T candidate = selector.candidateShowing(value);
        if (candidate == null) {
            throw new IllegalArgumentException("no entry shows " + value);
        }
        selector.setSelected(candidate, true);
    }

    /**
     * The UI of the open screen: the client's, else the settings screen the player last opened on
     * a block, laid out at the window's size as its frame would be (so a page a tab just showed has
     * its place).
     */
    private ModularUI openUI() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof ModularUIScreen screen) {
            screen.modularUI.layout();
            return screen.modularUI;
        }
        ModularUI ui = OnPhysicsBodyBlockEntity.openScreen(player).orElseThrow(() -> new IllegalStateException("no screen is open"));
        ui.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        return ui;
    }

    /** Esc: the client's screen gets the key (closing it, unless it keeps it), else the settings screen closes. */
    public void escape() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        } else {
            OnPhysicsBodyBlockEntity.closeScreen(player);
        }
    }

    /** Holds left click on the block until it is mined out; the stacks it dropped. */
    public List<ItemStack> mine(BlockPos pos) {
        AABB around = new AABB(pos).inflate(1.0D);
        List<ItemEntity> before = player.level().getEntitiesOfClass(ItemEntity.class, around);
        player.mineBlock(pos);
        return player.level().getEntitiesOfClass(ItemEntity.class, around).stream()
                .filter(drop -> !before.contains(drop)).map(ItemEntity::getItem).toList();
    }

    /**
     * Sets the input of the block's plant port as a Synaxis circuit does: true or false, a number,
     * or x,y,z, as the input's type takes.
     */
    public void plant(BlockPos pos, String input, String value) {
        PlantPort port = plantPort(pos);
        PortDef def = port.schema().input(input).orElseThrow(() -> new IllegalArgumentException("no input " + input));
        SignalValue signal = switch (def.type()) {
            case BOOLEAN -> new SignalValue.Bool(Boolean.parseBoolean(value));
            case REAL -> new SignalValue.Real(Double.parseDouble(value));
            case VEC3 -> {
                String[] xyz = value.split(",");
                yield new SignalValue.Vec3(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
            }
        };
        if (port instanceof GameThreadPlantPort gameThread) {
            gameThread.applyInput(input, signal);
        } else if (port instanceof PhysicsSafePlantPort physicsSafe) {
            physicsSafe.writePhysicsInput(input, signal, ++plantInputSequence);
        }
    }

    /** The outputs of the block's plant port, by name, as a circuit reads them. */
    public Map<String, SignalValue> plantOutputs(BlockPos pos) {
        PlantPort port = plantPort(pos);
        Map<String, SignalValue> outputs = new LinkedHashMap<>();
        for (PortDef def : port.schema().outputs()) {
            outputs.put(def.name(), port instanceof GameThreadPlantPort gameThread ? gameThread.readOutput(def.name())
                    : port instanceof PhysicsSafePlantPort physicsSafe ? physicsSafe.readPhysicsOutput(def.name()) : null);
        }
        return outputs;
    }

    private PlantPort plantPort(BlockPos pos) {
        if (!(player.level().getBlockEntity(pos) instanceof PlantEndpointProvider provider)) {
            throw new IllegalArgumentException("no plant at " + pos.toShortString());
        }
        return CimulinkWorldRuntimes.forLevel(player.serverLevel()).plantPort(provider.plantEndpointId())
                .orElseThrow(() -> new IllegalStateException("the plant at " + pos.toShortString() + " is not registered"));
    }

    /**
     * Makes a physics body of the blocks in the box, as Sable's assembly does, anchored at the
     * first corner (whose block then stands at the plot's centre block); null when the box held
     * no block.
     */
    public @Nullable ServerSubLevel assemble(BlockPos from, BlockPos to) {
        return SubLevelAssemblyHelper.assembleBlocks(player.serverLevel(), from, BlockPos.betweenClosed(from, to),
                new BoundingBox3i(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()), Math.min(from.getZ(), to.getZ()),
                        Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()), Math.max(from.getZ(), to.getZ())));
    }

    private void postToMods(Event event) {
        modBuses.values().forEach(bus -> bus.post(event));
    }

    private void runSetup(ParallelDispatchEvent event) {
        postToMods(event);
        event.runEnqueuedWork();
    }

    private static void construct(Class<?> modClass, IEventBus bus, ModContainer container) {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                .map(type -> type == IEventBus.class ? bus : type == ModContainer.class ? container : FMLEnvironment.dist)
                .toArray();
        try {
            constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + modClass.getName() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder or jar the class was loaded from, as a pack root. */
    private static Path codeRoot(Class<?> modClass) {
        try {
            Path location = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isDirectory(location) ? location : FileSystems.newFileSystem(location).getPath("/");
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
