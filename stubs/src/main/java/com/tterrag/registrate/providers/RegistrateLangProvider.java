// Stand-in for Registrate's RegistrateLangProvider: a language provider that registrate lang generators add to.
package com.tterrag.registrate.providers;

import net.neoforged.neoforge.common.data.LanguageProvider;

public class RegistrateLangProvider extends LanguageProvider {
}
