#version 330
layout(location = 0) out vec4 fragColor;

void main()
{
	fragColor = vec4(1.0, 0.8, 0.2, 1.0);
}
