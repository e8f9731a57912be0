#version 150
// Tesla plasma glow: a soft round spot on each quad.
in vec4 vertexColor;
in vec2 texCoord0;
uniform vec4 ColorModulator;
#ifdef SBW_ENERGY_POST
uniform sampler2D SceneDepth;
uniform vec2 Viewport;
#endif
out vec4 fragColor;
void main() {
#ifdef SBW_ENERGY_POST
    if (gl_FragCoord.z > texture(SceneDepth, gl_FragCoord.xy / Viewport).r) discard;
#endif
    float glow = max(0.0, 1.0 - length(texCoord0 * 2.0 - 1.0));
    fragColor = vec4(vec3(0.45, 0.65, 1.0) * glow, glow) * vertexColor * ColorModulator;
}
