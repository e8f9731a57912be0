// Stand-in for net.neoforged.neoforge.common.ModConfigSpec (NeoForge), not shipped: config values by dotted path; defaults until the host loads values.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = values; }

    public boolean isLoaded() { return loaded; }

    public Map<String, ConfigValue<?>> getValues() { return values; }

    /** Host side: applies the given values (dotted path -> value; invalid ones fall back to the default) and marks the spec loaded. */
    public void loadStandIn(Map<String, Object> given) {
        for (ConfigValue<?> value : values.values()) value.load(given.get(value.getPath()));
        loaded = true;
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();

        /**
         * The comment is dropped here; NeoForge keeps it and writes it above the value in the
         * config file.
         */
        public Builder comment(String... comment) { return this; }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, v -> v instanceof Integer i && i >= min && i <= max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, v -> v instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.put(value.getPath(), value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final Predicate<Object> valid;
        private T value;

        ConfigValue(String path, T defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        public String getPath() { return path; }
        public T getDefault() { return defaultValue; }
        /**
         * Before loading this gives the default; NeoForge throws IllegalStateException when a
         * value is read before its config is loaded.
         */
        public T get() { return value != null ? value : defaultValue; }
        public void set(T value) { this.value = value; }

        protected T convert(Object raw) {
            @SuppressWarnings("unchecked") T t = (T) raw;
            return t;
        }

        void load(Object raw) { value = raw != null && valid.test(raw) ? convert(raw) : defaultValue; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue, v -> v instanceof Boolean); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, Predicate<Object> valid) { super(path, defaultValue, valid); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, Predicate<Object> valid) { super(path, defaultValue, valid); }

        @Override
        protected Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }
}
