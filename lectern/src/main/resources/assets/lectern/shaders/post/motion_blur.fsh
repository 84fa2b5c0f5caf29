#version 330

// Blurs each pixel along its motion on screen since the last frame: the pixel's world point comes
// from the depth and this frame's inverse matrices, and the previous frame's matrices say where
// that point was drawn then. The view matrices hold the camera's rotation alone, so points are
// camera-relative and the camera's own move is CameraMotion.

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

const int SAMPLES = 8;

void main() {
    // The game's depth is reversed in a zero-to-one clip range, so it is the clip z as stored.
    vec4 view = ProjInverse * vec4(texCoord * 2.0 - 1.0, texture(DepthSampler, texCoord).r, 1.0);
    vec3 relative = (ViewInverse * vec4(view.xyz / view.w, 1.0)).xyz;
    // Relative to the previous camera the same point lies CameraMotion further on.
    vec4 previous = PrevProj * PrevView * vec4(relative + CameraMotion, 1.0);
    vec2 motion = previous.w > 0.0 ? (texCoord - (previous.xy / previous.w * 0.5 + 0.5)) * Strength : vec2(0.0);
    vec4 sum = vec4(0.0);
    for (int i = 0; i < SAMPLES; i++) {
        sum += texture(InSampler, texCoord - motion * (float(i) / float(SAMPLES - 1)));
    }
    fragColor = sum / float(SAMPLES);
}
