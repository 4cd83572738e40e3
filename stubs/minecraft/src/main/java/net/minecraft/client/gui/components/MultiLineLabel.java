// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface MultiLineLabel {
    int renderLeftAligned(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color);

    int getLineCount();

    /** Wraps at word ends to maxWidth, and at newlines; a word wider than that is cut. */
    static MultiLineLabel create(Font font, Component text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (font.width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(line);
                // An over-wide word is cut into runs of maxWidth / 6 characters, which leans on
                // this stub's fixed 6 px Font, whereas the game measures each glyph's own width.
                for (line = word; font.width(line) > maxWidth; line = line.substring(maxWidth / font.width("a"))) {
                    lines.add(line.substring(0, maxWidth / font.width("a")));
                }
            }
            lines.add(line);
        }
        return new MultiLineLabel() {
            public int renderLeftAligned(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color) {
                for (String line : lines) {
                    guiGraphics.drawString(font, line, x, y, color);
                    y += lineHeight;
                }
                return y;
            }

            public int getLineCount() {
                return lines.size();
            }
        };
    }
}
