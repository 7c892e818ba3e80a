// Stand-in for Registrate's ProviderType: names a kind of data provider that registrate data generators run against.
package com.tterrag.registrate.providers;

public final class ProviderType<T> {
    public static final ProviderType<RegistrateLangProvider> LANG = new ProviderType<>("lang");
    public static final ProviderType<RegistrateBlockstateProvider> BLOCKSTATE = new ProviderType<>("blockstate");
    public static final ProviderType<RegistrateItemModelProvider> ITEM_MODEL = new ProviderType<>("item_model");

    private final String name;

    private ProviderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
