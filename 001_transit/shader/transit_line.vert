#version 330
// Orbit: the unit circle scaled by distance, inclined by rotMX, then world (x,y,z) to eye (y,z,x).
layout(location = 0) in vec3 circle;

uniform mat4 projMX;
uniform mat4 rotMX;
uniform float distance;

void main()
{
	vec4 p = rotMX * vec4(distance * circle, 1.0);
	gl_Position = projMX * vec4(p.yzx, 1.0);
}
