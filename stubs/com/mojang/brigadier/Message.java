// Stand-in for com.mojang.brigadier.Message (Brigadier), not shipped: text of a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
