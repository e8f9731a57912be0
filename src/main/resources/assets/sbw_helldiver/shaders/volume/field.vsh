#version 330 core
// One triangle covering the screen, built from the vertex id (no vertex attributes).
out vec2 screen;
void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    screen = p;
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
}
