#version 330
// One flux value per vertex: x runs over the samples, y is the flux scaled into 0..1.
layout(location = 0) in float flux;

uniform mat4 projMX;
uniform float numPoints;
uniform float fluxMin;
uniform float fluxScale;

void main()
{
	float x = float(gl_VertexID) / numPoints;
	float y = (flux - fluxMin) * fluxScale;
	gl_Position = projMX * vec4(x, y, 0.0, 1.0);
}
