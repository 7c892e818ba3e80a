// Placeholder: passes the scene through unchanged; the volumetric smoke is not drawn yet.
uniform sampler2D DiffuseSampler0;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(DiffuseSampler0, texCoord);
}
