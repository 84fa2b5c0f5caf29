#version 330

// Placeholder: declares what the effect sets and passes the scene through unchanged.

uniform sampler2D InSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform WorldFxConfig {
    mat4 fxProjInverse;
    mat4 fxMvInverse;
    // Count, cull distance, sun angle, rain; then 12 instances of four vec4s.
    vec4 fxData[49];
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(InSampler, texCoord);
}
