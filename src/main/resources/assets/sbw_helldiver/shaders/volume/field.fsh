#version 330 core
// Ray-marches one gas, smoke or fog field: a vertical cylinder of Radius around the field centre,
// from the terrain floor up to Height + CanopyLift. Eye is the camera relative to the centre.
in vec2 screen;
out vec4 color;
uniform sampler2D SceneDepth;
uniform sampler3D DensityNoise;
uniform sampler2D TerrainFloor;
uniform mat4 InverseProjection;
uniform mat3 InverseViewRotation;
uniform vec2 Viewport;
uniform vec2 TerrainOrigin;
uniform vec2 TerrainSize;
uniform float DownwardDepth;
uniform vec3 Eye;
uniform float Radius;
uniform float Time;
uniform float Seed;
uniform float Height;
uniform float CanopyLift;
uniform int Smoke;
uniform vec3 SmokeNoiseOrigin;
uniform float Extinction;
uniform vec3 FogColor;

vec3 viewPoint(vec2 uv, float depth) {
    vec4 p = InverseProjection * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

void main() {
    vec2 uv = gl_FragCoord.xy / Viewport;
    vec3 far = viewPoint(uv, texture(SceneDepth, uv).r);
    vec3 dir = normalize(InverseViewRotation * far);
    float sceneDistance = length(far);
    // Entry and exit of the ray through the cylinder, horizontally.
    vec2 o = Eye.xz, d = dir.xz;
    float a = dot(d, d), b = dot(o, d), c = dot(o, o) - Radius * Radius;
    float h = b * b - a * c;
    if (a < 1e-6 || h < 0.0) discard;
    float t0 = max((-b - sqrt(h)) / a, 0.0), t1 = min((-b + sqrt(h)) / a, sceneDistance);
    if (t1 <= t0) discard;
    float top = Height + CanopyLift, depthSum = 0.0, dt = (t1 - t0) / 24.0;
    for (int i = 0; i < 24; i++) {
        vec3 p = Eye + dir * (t0 + dt * (float(i) + 0.5));
        vec2 cell = (p.xz - TerrainOrigin) / TerrainSize;
        float floorY = texture(TerrainFloor, clamp(cell, 0.0, 1.0)).r - DownwardDepth;
        if (p.y < floorY || p.y > top) continue;
        float edge = 1.0 - smoothstep(0.7, 1.0, length(p.xz) / Radius);
        float noise = Smoke == 1 ? texture(DensityNoise, (p + SmokeNoiseOrigin + vec3(Seed, Time * 0.05, 0.0)) / 64.0).r : 1.0;
        depthSum += edge * (0.5 + noise) * (1.0 - smoothstep(top - 1.0, top, p.y)) * dt;
    }
    float alpha = 1.0 - exp(-Extinction * depthSum);
    if (alpha <= 0.001) discard;
    color = vec4(FogColor * alpha, alpha);
}
