#version 330
// Star with limb darkening, or planet lit by the star. calcFlux 1 writes the flux into red.
uniform int calcFlux;
uniform int isSun;
uniform int limbDarkModel;	// PlanetarySystem.LimbDarkModel ordinal
uniform vec2 limbDarkCoeffs;
uniform float starFlux;
uniform float planetAlbedo;
uniform vec3 relPos;		// star minus planet, world coordinates
uniform float azi;
uniform mat4 rotMX;
uniform sampler2D tex;

in vec2 coord;
layout(location = 0) out vec4 fragColor;

const float PI = 3.14159265358979;

float limbDarkening(float mu)
{
	float a = limbDarkCoeffs.x;
	float b = limbDarkCoeffs.y;
	if (limbDarkModel == 1) return 1.0 - a * (1.0 - mu);
	if (limbDarkModel == 2) return 1.0 - a * (1.0 - mu) - b * (1.0 - mu) * (1.0 - mu);
	if (limbDarkModel == 3) return 1.0 - a * (1.0 - mu * mu) - b * (1.0 - mu * mu * mu * mu);
	return 1.0;
}

void main()
{
	float r2 = dot(coord, coord);
	if (r2 > 1.0) discard;
	vec3 n = vec3(coord, sqrt(1.0 - r2));

	float intensity;
	if (isSun == 1)
		intensity = limbDarkening(n.z);
	else
		intensity = max(0.0, dot(n, normalize(relPos.yzx)));

	if (calcFlux == 1)
	{
		float flux = (isSun == 1) ? starFlux * intensity : starFlux * planetAlbedo * intensity;
		fragColor = vec4(flux, 0.0, 0.0, 1.0);
		return;
	}

	// eye back to world, then into the orbit frame, whose z axis is the spin axis
	vec3 o = (rotMX * vec4(n.zxy, 0.0)).xyz;
	vec2 tc = vec2((atan(o.y, o.x) + azi) / (2.0 * PI) + 0.5, asin(clamp(o.z, -1.0, 1.0)) / PI + 0.5);
	fragColor = vec4(texture(tex, tc).rgb * intensity, 1.0);
}
