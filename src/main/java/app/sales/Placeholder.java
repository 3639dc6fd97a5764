package app.sales;

class Placeholder {
}
