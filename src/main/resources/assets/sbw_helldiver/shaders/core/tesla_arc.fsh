#version 150
// Tesla arcs: a white-hot core across the ribbon (u), fading to blue at its edges.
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
    float core = 1.0 - abs(texCoord0.x * 2.0 - 1.0);
    vec3 color = mix(vec3(0.30, 0.55, 1.0), vec3(1.0), core * core);
    fragColor = vec4(color * core, core) * vertexColor * ColorModulator;
}
