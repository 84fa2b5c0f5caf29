#version 330

// The world effects of WorldFx, drawn over the scene in the order given. Each placed shape is
// found along the pixel's view ray from the camera and hidden behind nearer scene geometry.

uniform sampler2D InSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform WorldFxConfig {
    mat4 fxProjInverse;
    mat4 fxMvInverse;
    // Count, cull distance, sun angle, rain; then 12 instances of four vec4s: kind, clock,
    // duration, scale; camera-relative x, y, z, seed; r, g, b, alpha; p0 to p3.
    vec4 fxData[49];
};

in vec2 texCoord;

out vec4 fragColor;

// Kinds, as indices into WorldFx.KINDS.
const int TARGET = 0, SHOCKWAVE = 1, METEOR = 2, FUNNEL = 3, VENT = 4, FRACTURE = 5, BOLT = 6,
        FOG = 7, WALL = 8, GRADE = 9, BLACK_HOLE = 10;
// WorldFx.BLACK_HOLE_RADIUS_AT_SCALE_1.
const float BLACK_HOLE_RADIUS_AT_SCALE_1 = 0.21339285;
// A ring's width, as a share of its radius.
const float RING_WIDTH = 0.15;
// Blocks a shape may lie behind the scene and still show, so that a ring on the ground does.
const float ON_SURFACE = 0.25;

// The distance along the ray to a sphere, 0 from inside it; negative when it is missed or behind.
float sphere(vec3 ray, vec3 centre, float radius) {
    float along = dot(centre, ray);
    float outside = dot(centre, centre) - radius * radius;
    float h = along * along - outside;
    if (h < 0.0) return -1.0;
    return outside < 0.0 ? 0.0 : along - sqrt(h);
}

// The distance along the ray to a ring lying flat at the centre's height; negative when missed.
float ring(vec3 ray, vec3 centre, float radius) {
    if (abs(ray.y) < 1e-5) return -1.0;
    float t = centre.y / ray.y;
    return abs(length(ray.xz * t - centre.xz) - radius) < radius * RING_WIDTH ? t : -1.0;
}

// The distance along the ray to a vertical column rising from the centre; negative when missed.
float column(vec3 ray, vec3 centre, float radius) {
    float flat2 = dot(ray.xz, ray.xz);
    if (flat2 < 1e-8) return -1.0;
    float along = dot(centre.xz, ray.xz);
    float outside = dot(centre.xz, centre.xz) - radius * radius;
    float h = along * along - flat2 * outside;
    if (h < 0.0) return -1.0;
    float t = outside < 0.0 ? 0.0 : (along - sqrt(h)) / flat2;
    return t >= 0.0 && ray.y * t >= centre.y ? t : -1.0;
}

// The distance along the ray to a vertical plane through the centre facing (x, 0, z).
float wall(vec3 ray, vec3 centre, vec2 facing) {
    vec3 normal = vec3(facing.x, 0.0, facing.y);
    float across = dot(ray, normal);
    if (length(facing) < 1e-4 || abs(across) < 1e-5) return -1.0;
    return dot(centre, normal) / across;
}

void main() {
    vec4 scene = texture(InSampler, texCoord);
    vec3 color = scene.rgb;
    // The game's depth is reversed in a zero-to-one clip range, so it is the clip z as stored.
    vec4 view = fxProjInverse * vec4(texCoord * 2.0 - 1.0, texture(DepthSampler, texCoord).r, 1.0);
    vec3 relative = (fxMvInverse * vec4(view.xyz / view.w, 1.0)).xyz;
    float sceneDistance = length(relative);
    vec3 ray = relative / sceneDistance;

    int count = min(int(fxData[0].x), 12);
    for (int i = 0; i < count; i++) {
        vec4 timing = fxData[1 + i * 4];
        vec3 centre = fxData[2 + i * 4].xyz;
        vec4 tint = fxData[3 + i * 4];
        vec4 p = fxData[4 + i * 4];
        int kind = int(timing.x + 0.5);
        float scale = timing.w;

        if (kind == GRADE) {
            color = mix(color, tint.rgb, tint.a);
            continue;
        }
        if (kind == FOG) {
            color = mix(color, tint.rgb, tint.a * clamp(sceneDistance / fxData[0].y, 0.0, 1.0));
            continue;
        }
        float t = -1.0;
        if (kind == BLACK_HOLE) t = sphere(ray, centre, BLACK_HOLE_RADIUS_AT_SCALE_1 * scale);
        else if (kind == METEOR) t = sphere(ray, centre, scale);
        else if (kind == TARGET || kind == FRACTURE) t = ring(ray, centre, scale);
        else if (kind == SHOCKWAVE) t = ring(ray, centre, scale * (timing.z > 0.0 ? min(timing.y / timing.z, 1.0) : 1.0));
        else if (kind == FUNNEL || kind == VENT || kind == BOLT) t = column(ray, centre, scale);
        else if (kind == WALL) t = wall(ray, centre, p.xy);
        if (t < 0.0 || t > sceneDistance + ON_SURFACE) continue;
        color = kind == BLACK_HOLE ? mix(color, vec3(0.0), tint.a) : color + tint.rgb * tint.a;
    }
    fragColor = vec4(color, scene.a);
}
