#version 150
// The energy passes after the level: camera-relative positions, turned by the camera and projected.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
uniform mat4 ViewProjection;
out vec4 vertexColor;
out vec2 texCoord0;
void main() {
    gl_Position = ViewProjection * vec4(Position, 1.0);
    vertexColor = Color;
    texCoord0 = UV0;
}
