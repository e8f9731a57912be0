#version 150
// The shield dome (EffectMode 0) and its emitter beam (1). The dome's texture coordinates run over
// the sphere (u around, v from the top pole down): a rim toward the edge of the view, bands that
// climb with time, and a ring spreading from each hit of the last 1.2 seconds; BreakFlash whitens
// it and Strength fades it. The beam fades toward its edges. After the level (SBW_ENERGY_POST) a
// fragment behind the scene's depth is dropped.
in vec4 vertexColor;
in vec2 texCoord0;
uniform vec4 ColorModulator;
uniform float Strength;
uniform float EffectTime;
uniform float BreakFlash;
uniform float EffectMode;
uniform vec3 ViewVector;
uniform vec4 Hit0, Hit1, Hit2, Hit3, Hit4, Hit5, Hit6, Hit7;
#ifdef SBW_ENERGY_POST
uniform sampler2D SceneDepth;
uniform vec2 Viewport;
#endif
out vec4 fragColor;

float ripple(vec3 n, vec4 hit) {
    if (hit.w < 0.0 || hit.w > 1.2 || dot(hit.xyz, hit.xyz) < 0.5) return 0.0;
    float d = acos(clamp(dot(n, hit.xyz), -1.0, 1.0));
    return exp(-pow((d - hit.w * 1.5) * 10.0, 2.0)) * (1.0 - hit.w / 1.2);
}

void main() {
#ifdef SBW_ENERGY_POST
    if (gl_FragCoord.z > texture(SceneDepth, gl_FragCoord.xy / Viewport).r) discard;
#endif
    vec3 blue = vec3(0.35, 0.70, 1.0);
    float alpha;
    if (EffectMode > 0.5) {
        alpha = 1.0 - abs(texCoord0.x * 2.0 - 1.0);
    } else {
        float a = 3.14159265 * texCoord0.y, b = 6.28318531 * texCoord0.x;
        vec3 n = vec3(sin(a) * cos(b), cos(a), sin(a) * sin(b));
        float rim = 1.0 - abs(dot(n, normalize(ViewVector + vec3(0.0, 1e-4, 0.0))));
        float bands = 0.5 + 0.5 * sin(texCoord0.y * 80.0 - EffectTime * 6.0);
        float hits = ripple(n, Hit0) + ripple(n, Hit1) + ripple(n, Hit2) + ripple(n, Hit3)
            + ripple(n, Hit4) + ripple(n, Hit5) + ripple(n, Hit6) + ripple(n, Hit7);
        alpha = 0.06 + 0.35 * pow(rim, 3.0) + 0.05 * bands + 0.6 * hits;
    }
    vec3 color = mix(blue, vec3(1.0), clamp(BreakFlash, 0.0, 1.0));
    fragColor = vec4(color, clamp(alpha * Strength + BreakFlash * 0.5, 0.0, 1.0)) * vertexColor * ColorModulator;
}
