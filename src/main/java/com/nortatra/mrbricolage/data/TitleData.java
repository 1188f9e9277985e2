package com.nortatra.mrbricolage.data;

public class TitleData {
}
