#version 330

// Placeholder: declares what the effect sets and passes the scene through unchanged.

uniform sampler2D InSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform MotionBlurConfig {
    mat4 ProjInverse;
    mat4 ViewInverse;
    vec3 CameraPos;
    mat4 PrevProj;
    mat4 PrevView;
    vec3 CameraMotion;
    float Strength;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(InSampler, texCoord);
}
