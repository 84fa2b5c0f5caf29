#version 330

// A thin shell of light centred on PulseOrigin (camera-relative) whose radius grows with
// PulseTime: scene pixels lying on the shell are brightened, the others left as they are.

uniform sampler2D InSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform ScanPulseConfig {
    mat4 ProjInverse;
    mat4 ViewInverse;
    vec3 CameraPos;
    vec3 PulseOrigin;
    float PulseTime;
};

in vec2 texCoord;

out vec4 fragColor;

// Blocks a second the shell grows, and its thickness in blocks.
const float SPEED = 20.0;
const float THICKNESS = 1.0;
const vec3 GLOW = vec3(0.3, 0.8, 1.0);

void main() {
    vec4 scene = texture(InSampler, texCoord);
    // The game's depth is reversed in a zero-to-one clip range, so it is the clip z as stored; 0
    // is the sky, which is no scene pixel.
    float depth = texture(DepthSampler, texCoord).r;
    vec4 view = ProjInverse * vec4(texCoord * 2.0 - 1.0, depth, 1.0);
    vec3 relative = (ViewInverse * vec4(view.xyz / view.w, 1.0)).xyz;
    float off = abs(distance(relative, PulseOrigin) - PulseTime * SPEED);
    float shell = depth > 0.0 ? 1.0 - smoothstep(0.0, THICKNESS, off) : 0.0;
    fragColor = vec4(scene.rgb + GLOW * shell, scene.a);
}
