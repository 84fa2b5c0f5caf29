#version 330

// A cone of light from the camera along its view direction: inside it the scene keeps its colour,
// fading with distance; outside it the scene goes dark.

uniform sampler2D InSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform FlashlightConfig {
    mat4 ProjInverse;
    mat4 ViewInverse;
    vec3 CameraPos;
};

in vec2 texCoord;

out vec4 fragColor;

// Cosines of the cone's half angles: fully lit within 20 degrees, dark beyond 30.
const float COS_LIT = 0.94;
const float COS_DARK = 0.87;
// Blocks: the light fades from HALF_REACH on and is gone at REACH.
const float HALF_REACH = 16.0;
const float REACH = 32.0;

void main() {
    vec4 scene = texture(InSampler, texCoord);
    // The game's depth is reversed in a zero-to-one clip range, so it is the clip z as stored.
    vec4 view = ProjInverse * vec4(texCoord * 2.0 - 1.0, texture(DepthSampler, texCoord).r, 1.0);
    vec3 relative = (ViewInverse * vec4(view.xyz / view.w, 1.0)).xyz;
    vec3 forward = normalize((ViewInverse * vec4(0.0, 0.0, -1.0, 0.0)).xyz);
    float cone = smoothstep(COS_DARK, COS_LIT, dot(normalize(relative), forward));
    float light = cone * (1.0 - smoothstep(HALF_REACH, REACH, length(relative)));
    fragColor = vec4(scene.rgb * light, scene.a);
}
