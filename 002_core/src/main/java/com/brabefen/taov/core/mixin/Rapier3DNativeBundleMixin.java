/*
 * Intercepts Sable's Rapier native loading so that, just before System.load runs on the extracted
 * library path, a patched copy with the same file name is written over that file. The patched copy
 * is searched for in the taov_core mod file, then on the classpath, then in source and build
 * resource folders under the working directory. If none is found or copying fails, a warning is
 * logged and the file already at that path is loaded unchanged.
 */
package com.brabefen.taov.core.mixin;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Rapier3D.class, remap = false)
public abstract class Rapier3DNativeBundleMixin {
    /**
     * Absolute classpath-style root for patched natives; the leading slash makes
     * getResourceAsStream treat it as absolute and is stripped for mod-file and file-system
     * lookups.
     */
    @Unique
    private static final String PATCHED_NATIVE_ROOT_PATH = "/natives/taov_core_sable_rapier/";

    @Unique
    private static final String TAOV_CORE_MOD_ID = "taov_core";

    /**
     * Limits the missing-native warning to one log line per run, even if loadLibrary runs again.
     */
    @Unique
    private static boolean taovCore$warnedMissingPatchedNative;

    /**
     * Limits the replacement info message to one log line per run.
     */
    @Unique
    private static boolean taovCore$loggedPatchedNative;

    @Redirect(
        method = "loadLibrary",
        at = @At(
            value = "INVOKE",
            target = "Ljava/lang/System;load(Ljava/lang/String;)V"
        )
    )
    private static void taovCore$loadNative(String nativePath) {
        // The copy must finish before System.load, because the loader maps whatever bytes are at
        // nativePath; replaceNative logs its I/O failures instead of throwing, so loading still
        // goes ahead.
        taovCore$replaceNative(nativePath);
        System.load(nativePath);
    }

    @Unique
    private static void taovCore$replaceNative(String nativePath) {
        final Path target = Path.of(nativePath);
        final Path fileName = target.getFileName();
        // getFileName is null for a root path, which leaves no name to match a patched file
        // against.
        if (fileName == null) {
            return;
        }

        final String nativeName = fileName.toString();
        // For example, a target ending in native.dll maps to
        // /natives/taov_core_sable_rapier/native.dll.
        final String patchedNativePath = PATCHED_NATIVE_ROOT_PATH + nativeName;
        try (InputStream patched = taovCore$openPatchedNative(patchedNativePath)) {
            if (patched == null) {
                if (!taovCore$warnedMissingPatchedNative) {
                    taovCore$warnedMissingPatchedNative = true;
                    LoggerFactory.getLogger(TAOV_CORE_MOD_ID).warn(
                        "Taov Core patched Sable Rapier native is not present at {}; using Sable's original native.",
                        patchedNativePath
                    );
                }
                return;
            }

            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING lets the copy overwrite the file Sable has already extracted;
            // without it Files.copy throws FileAlreadyExistsException.
            Files.copy(patched, target, StandardCopyOption.REPLACE_EXISTING);
            if (!taovCore$loggedPatchedNative) {
                taovCore$loggedPatchedNative = true;
                LoggerFactory.getLogger(TAOV_CORE_MOD_ID).info(
                    "Replacing Sable Rapier native library at {} with {}",
                    nativePath,
                    patchedNativePath
                );
            }
        } catch (IOException exception) {
            // Any IOException from the lookup, the directory creation, the copy or closing the
            // stream lands here, and the file at nativePath is loaded as it stands.
            LoggerFactory.getLogger(TAOV_CORE_MOD_ID).warn(
                "Failed to replace Sable Rapier native library at {}; using Sable's original native",
                nativePath,
                exception
            );
        }
    }

    @Unique
    private static InputStream taovCore$openPatchedNative(String patchedNativePath) throws IOException {
        // The search order is mod file first, then this class's classpath, then the folder
        // candidates; the first hit wins.
        InputStream modFileResource = taovCore$openPatchedNativeFromModFile(patchedNativePath);
        if (modFileResource != null) {
            return modFileResource;
        }

        InputStream resource = Rapier3DNativeBundleMixin.class.getResourceAsStream(patchedNativePath);
        if (resource != null) {
            return resource;
        }

        // Fall back to the workspace source and build resource folders.
        Path cwd = Path.of("").toAbsolutePath();
        // substring(1) drops the leading slash so resolve treats the path as relative; the ../
        // variants are normalized and cover a working directory one level below the folder that
        // holds mods.
        Path[] candidates = {
            cwd.resolve("mods/taov-core/src/main/resources").resolve(patchedNativePath.substring(1)),
            cwd.resolve("mods/taov-core/build/resources/main").resolve(patchedNativePath.substring(1)),
            cwd.resolve("../mods/taov-core/src/main/resources").resolve(patchedNativePath.substring(1)).normalize(),
            cwd.resolve("../mods/taov-core/build/resources/main").resolve(patchedNativePath.substring(1)).normalize()
        };

        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                return Files.newInputStream(candidate);
            }
        }
        // Null tells the caller to keep Sable's native.
        return null;
    }

    @Unique
    private static InputStream taovCore$openPatchedNativeFromModFile(String patchedNativePath) throws IOException {
        try {
            // Any RuntimeException from ModList or the mod file lookup is caught below and treated
            // as not found, so the classpath and folder fallbacks still run.
            IModFileInfo modFileInfo = ModList.get().getModFileById(TAOV_CORE_MOD_ID);
            if (modFileInfo == null) {
                return null;
            }

            String relativePath = patchedNativePath.substring(1);
            // findResource takes separate path segments, so the relative path is split on '/'.
            Path resource = modFileInfo.getFile().findResource(relativePath.split("/"));
            if (!Files.isRegularFile(resource)) {
                return null;
            }
            return Files.newInputStream(resource);
        } catch (RuntimeException exception) {
            LoggerFactory.getLogger(TAOV_CORE_MOD_ID).debug(
                "Could not open patched Sable Rapier native through the NeoForge mod file",
                exception
            );
            return null;
        }
    }
}
