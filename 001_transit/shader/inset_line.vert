#version 330
layout(location = 0) in vec2 pos;

uniform mat4 projMX;

void main()
{
	gl_Position = projMX * vec4(pos, 0.0, 1.0);
}
