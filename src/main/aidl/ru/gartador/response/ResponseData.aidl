package ru.gartador.response;

parcelable ResponseData;
