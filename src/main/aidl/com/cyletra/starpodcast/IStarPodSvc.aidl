package com.cyletra.starpodcast;

interface IStarPodSvc
{
	int SetCommand(int command, int intParam, String strParam);
	int GetValue(int command);
}
