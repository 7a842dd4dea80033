#version 330
// Star or planet as one point. World (x,y,z) maps to eye (y,z,x): the observer is on +x.
uniform vec3 position;

out vec3 center;

void main()
{
	center = position.yzx;
	gl_Position = vec4(center, 1.0);
}
