// Stand-in for brigadier's Suggestions: the completion texts proposed for the input from one position.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(int start, List<String> texts) {
    public List<String> getList() {
        return texts;
    }
}
