#version 330
// Turns the point into a square of half-side radius around its centre, in eye space.
layout(points) in;
layout(triangle_strip, max_vertices = 4) out;

uniform mat4 projMX;
uniform float radius;

in vec3 center[];
out vec2 coord;

void main()
{
	for (int i = 0; i < 4; i++)
	{
		vec2 c = vec2(float(i % 2) * 2.0 - 1.0, float(i / 2) * 2.0 - 1.0);
		coord = c;
		gl_Position = projMX * vec4(center[0] + vec3(c * radius, 0.0), 1.0);
		EmitVertex();
	}
	EndPrimitive();
}
