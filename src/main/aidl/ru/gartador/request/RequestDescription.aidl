package ru.gartador.request;

parcelable RequestDescription;
